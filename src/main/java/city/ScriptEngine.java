package city;

import java.util.Vector;


public final class ScriptEngine
{
  public static final Value SV_1 = new Value(1);

  public static final byte[] AB_EMPTY = {};
  public static final Value SV_EMPTY = new Value(AB_EMPTY);

  public static boolean m_bScriptError = false;
  public static String m_sScriptError = null;
  public static byte[] m_abVarDump = null;

  public static final Value evalScript(final Main main, final CityScene scene, final byte[] _abTran)
  {
    if (_abTran == null)
      return SV_EMPTY;
    final ScriptEngine _sc = new ScriptEngine(main, scene, _abTran);
    _sc.mask = (scene.m_iMaskCounter >> 16) & 0xFFFF;
    _sc.counter = scene.m_iMaskCounter & 0xFFFF;
    final Value _sv = _sc.evalScript();
    scene.m_iMaskCounter = _sc.counter | (_sc.mask << 16);
    return _sv;
  }

  private Main main = null;
  private CityScene scene = null;
  private byte[] _abTran = null;

  public Value[] m_aParam = null;

  private Value[] m_aStack = null;

  private Value[] m_aVar = null;

  private ScriptEngine parent = null;
  private int depth = 0;

  private long startTime = System.currentTimeMillis();

  private int codeEnd = 0;

  private int mask = 0;
  private int counter = 0;

  private int m_pvar = 0;

  private int m_pstk = 0;

  private Value sval = SV_EMPTY;

  private int labelPos = 0;

  private boolean running = true;

  public ScriptEngine(final Main main, final CityScene scene, final byte[] abTran)
  {
    this.main = main;
    this.scene = scene;
    this._abTran = abTran;
  }

  public static final void scriptError(final String _sError, final byte[] _abDump)
  {
    if (!m_bScriptError)
    {
      m_sScriptError = _sError;
      m_abVarDump = _abDump;
      m_bScriptError = true;
    }
  }

  public final Value evalScript()
  {
    try
    {
      int _ut = 0;
      codeEnd = readShort();
      _ut = _abTran[m_pvar++] & 0xFF;
      m_aStack = new Value[_ut];
      final int _uVars = _abTran[m_pvar++] & 0xFF;
      m_aVar = new Value[_uVars];
      for (int vi = 0; vi < _uVars; vi++)
        m_aVar[vi] = new Value(AB_EMPTY);
      while (running && !m_bScriptError && m_pvar < codeEnd)
      {
        if ((((int)(System.currentTimeMillis() - startTime))) > 5000)
        {
          fail("\u0426\u0438\u043a\u043b \u0432 \u0441\u043a\u0440\u0438\u043f\u0442\u0435");
          break;
        }
        int _u = _abTran[m_pvar++] & 0xFF;
        int _n;
        _ut = _u & 0x0f;
        switch (_u >> 4)
        {
          case 0 : /* if (COND) goto Op(); */
            _u = readShort();
            if ((_ut == 8) || testCondition(_ut))
            {
              final int _left = codeEnd - _u;
              if (_left >= 0)
                m_pvar = _u;
              else if (_left == -1)
              {
                sval = SV_EMPTY;
                m_pvar = codeEnd;
              }
              else
              {
                sval = SV_1;
                m_pvar = codeEnd;
              }
            }
            break;
          case 1 : /* Op(DAT) */
            _u = _abTran[m_pvar++] & 0xFF;
            _n = _abTran[m_pvar++] & 0xFF;
            sval = m_aVar[_u];
            sval.intOp(_ut, _n);
            break;
          case 2 : /* Op(DATA*) */
            dispatchPlayer(_ut);
            break;
          case 3 : /* Op(VAR) */
            _u = _abTran[m_pvar++] & 0xFF;
            _n = m_aStack[--m_pstk].getInt();
            sval = m_aVar[_u];
            sval.intOp(_ut, _n);
            break;
          case 4 : /* VAR[FUNC] SOP= VAL */
            Value _sa = m_aStack[--m_pstk];
            Value _sv = m_aStack[--m_pstk];
            byte[] _abd = _sa.getBytes();
            if (_abd.length == 0)
            {
              return fail("!!! \u041e\u0448\u0438\u0431\u043a\u0430 \u0440\u0430\u0437\u044b\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u044f");
            }
            else
            {
              String _sh = DataCodec.toKey(_abd, 0, _abd.length);
              if (!handleSpecialVar(_ut, _sh, _sv))
              {
                byte[] _abVar = (byte[])scene.m_data.get(_sh);
                if (_abVar != null)
                  sval = new Value(_abVar);
                else
                  sval = new Value(0);
                sval.intOp(_ut, _sv.getInt());
                scene.m_data.put(_sh, sval.getBytes());
              }
            }
            break;
          case 5 : /* Op(CMP) */
            dispatchCompare(_ut);
            break;
          case 6 : /* Op(Array) */
            dispatchArray(_ut);
            break;
          case 7 : /* call @func */
            if (depth > 50)
              return fail("\u041f\u0440\u0435\u0432\u044b\u0448\u0435\u043d\u0438\u0435 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0439 \u0433\u043b\u0443\u0431\u0438\u043d\u044b \u0432\u044b\u0437\u043e\u0432\u0430 \u0444\u0443\u043d\u043a\u0446\u0438\u0439");
            _u = readShort();
            _abd = scene.m_data.getScript(_u);
            if (_abd == null)
            {
              fail("\u0424\u0443\u043d\u043a\u0446\u0438\u044f \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430");
              break;
            }
            ScriptEngine _sf = new ScriptEngine(main, scene, _abd);
            _sf.mask = mask;
            _sf.counter = counter;
            _sf.parent = this;
            _sf.depth = depth + 1;
            _sf.m_aParam = new Value[m_pstk];
            System.arraycopy(m_aStack, 0, _sf.m_aParam, 0, m_pstk);
            m_pstk = 0;
            m_aStack[m_pstk++] = sval = _sf.evalScript();
            mask = _sf.mask;
            counter = _sf.counter;
            break;
          case 8 : /* Op(STK) */
            dispatchStack(_ut);
            break;
          case 9 : /* DAT+=1 goto NNNN*/
            jumpIfLess(_ut);
            break;
          case 10 : /* Op(CMD) */
            dispatchSystem(_ut);
            break;
          case 11 : /* Op(MISC) */
            dispatchMisc(_ut);
            break;
          case 12 : /* Op(String) */
            dispatchString(_ut);
            break;
          case 13 : /* Op(SubString) */
            dispatchSubstring(_ut);
            break;
          case 14 : /* Op(PICT) */
            dispatchPict(_ut);
            break;
          case 15 : /* Op(DRAW) */
            dispatchDraw(_ut);
            break;
          default :
            fail("!!! \u041b\u0410\u0416\u0410");
            break;
        }
      }
    }
    catch (NumberFormatException e)
    {
      fail("\u041e\u0436\u0438\u0434\u0430\u0435\u0442\u0441\u044f \u0447\u0438\u0441\u043b\u043e \u0432 \u043f\u0435\u0440\u0435\u043c\u0435\u043d\u043d\u043e\u0439 \u0438\u043b\u0438 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u0435");
    }
    catch (ArithmeticException e)
    {
      fail("\u0414\u0435\u043b\u0435\u043d\u0438\u0435 \u043d\u0430 0 \u0438\u043b\u0438 \u0434\u0440\u0443\u0433\u0430\u044f \u0430\u0440\u0438\u0444\u043c\u0435\u0442\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430 ");
    }
    catch (Exception e)
    {
      fail(e.toString());
    }
    return sval;
  }

  private int readShort()
  {
    int l = _abTran[m_pvar++] & 0xFF;
    int h = _abTran[m_pvar++] & 0xFF;
    return ((h << 8) | l);
  }

  private int readInt()
  {
    int a = _abTran[m_pvar++] & 0xFF;
    int b = _abTran[m_pvar++] & 0xFF;
    int c = _abTran[m_pvar++] & 0xFF;
    int d = _abTran[m_pvar++] & 0xFF;
    return ((d << 24) | (c << 16) | (b << 8) | a);
  }

  private byte[] readBytes()
  {
    int _un = readShort();
    byte[] _abx = new byte[_un];
    System.arraycopy(_abTran, m_pvar, _abx, 0, _un);
    m_pvar += _un;
    return _abx;
  }

  private byte[] bytesOf(int pos)
  {
    return m_aStack[pos].getBytes();
  }

  private int intArg(int pos)
  {
    return (pos >= m_pstk) ? 1 : m_aStack[pos].getInt();
  }

  private int smileArg(int pos)
  {
    byte[] _abi = m_aStack[pos].getBytes();
    if ((_abi.length == 2) && (_abi[0] == 12))
      return (_abi[1] & 0xFF);
    _abi = scene.m_data.decode(_abi);
    if ((_abi.length == 2) && (_abi[0] == 12))
      return (_abi[1] & 0xFF);
    throw new RuntimeException("\u041e\u0436\u0438\u0434\u0430\u0435\u0442\u0441\u044f \u0441\u043c\u0430\u0439\u043b \u0432 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u0435 "+(pos+1));
  }

  private boolean testCondition(int Op)
  {
    try
    {
      switch (Op)
      {
        case 0 :
          return !sval.isEmpty();
        case 1 :
          return sval.isEmpty();
        case 2 :
          return !(sval.getInt() != 0);
        case 3 :
          return (sval.getInt() != 0);
        case 4 :
          return (sval.getInt() > 0);
        case 5 :
          return (sval.getInt() >= 0);
        case 6 :
          return (sval.getInt() < 0);
        case 7 :
          return (sval.getInt() <= 0);
      }
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }

  private void dispatchDraw(int _ut)
  {
    switch (_ut)
    {
      case 0 : //DP 1
        scene.shape(1, intArg(0), intArg(1), intArg(2), 0, 0);
        break;
      case 1 : //DR 2
        scene.shape(2, intArg(0), intArg(1), intArg(2), intArg(3), intArg(4));
        break;
      case 2 : //DO 3
        scene.shape(3, intArg(0), intArg(1), intArg(2), intArg(3), intArg(4));
        break;
      case 3 : //CRC 4
        scene.shape(3, intArg(0), intArg(1), intArg(2), 0, 360);
        break;
      case 4 : //DD 5
        scene.shape(3, intArg(0), intArg(1), intArg(1), 0, 360);
        break;
      case 5 : //TE E
        scene.text(intArg(0), bytesOf(1));
        break;
      case 6 : //FT F
        scene.font(intArg(0), intArg(1));
        break;
      case 7 : //LS L
        scene.line(intArg(0), intArg(1));
        break;
      case 8 : //XY *
        scene.xy(intArg(0), intArg(1), intArg(2), intArg(3));
        break;
      case 9 : //SC 6
        scene.color(intArg(0), packRgb(intArg(1), intArg(2), intArg(3)));
        break;
      case 10 : //BG 7
        scene.background(intArg(0), packRgb(intArg(1), intArg(2), intArg(3)));
        break;
      case 11 : //reset font
        scene.font(intArg(0), 0xFFFFFFFF);
        break;
      case 12 : //reset color
        scene.color(intArg(0), 0xFFFFFFFF);
        break;
      case 13 : //reset background
        scene.background(intArg(0), 0xFFFFFFFF);
        break;
    }
    m_pstk = 0;
    m_aStack[m_pstk++] = SV_1;
  }

  private int packRgb(int _r, int _g, int _b)
  {
    return ((_r & 0xFF) << 16) | ((_g & 0xFF) << 8) | (_b & 0xFF);
  }

  private void dispatchPlayer(int _ut)
  {
    int _un = 1;
    switch (_ut)
    {
      case 0 : //ON 4
      case 1 : //OF 4
      case 2 : //RM 4
      case 3 : //SG 4
        _un = scene.getSmileInfo(smileArg(0), _ut);
        break;
      case 4 : //SW 5
        scene.setValue(intArg(0), smileArg(1));
        break;
      case 5 : //PB 1
        _un = main.screen.setNext(0);
        break;
      case 6 : //PP 1
        _un = main.screen.setNext(-intArg(0));
        break;
      case 7 : //PN 1
        _un = main.screen.setNext(intArg(0));
        break;
      case 8 : //LL 1
        _un = main.screen.elapsed();
        break;
      case 9 : //TT 1
        _un = main.screen.scroll;
        break;
      case 10 : //PS
        _un = main.screen.setScroll(intArg(0));
        break;
      case 11 : //Ph
        _un = scene.getHeight();
        break;
    }

    m_pstk = 0;
    m_aStack[m_pstk++] = new Value(_un);
  }

  private void dispatchPict(int _ut)
  {
    int _un = 1;
    switch (_ut)
    {
      case 0 : //PO 4
      case 1 : //PT 4
      case 2 : //PW 4
      case 3 : //PH 4
      case 4 : //PC 4
        _un = scene.getPictInfo(intArg(0), _ut);
        break;
      case 5 : //AP 5
        _un = scene.addPict(smileArg(0), intArg(1), intArg(2), 0);
        break;
      case 6 : //AX 6
        _un = scene.addPict(smileArg(0), intArg(1), intArg(2), intArg(3));
        break;
      case 7 : //NumPict 1
        _un = scene.m_vPict != null ? scene.m_vPict.size() : 0;
        break;
      case 8 : //PX 2
        scene.setPictX(intArg(0), intArg(1));
        break;
      case 9 : //PY 2
        scene.setPictY(intArg(0), intArg(1));
        break;
      case 10 : //PM 3
        scene.setPictXY(intArg(0), intArg(1), intArg(2));
        break;
      case 11 : //PZ 2
        scene.setPictZ(intArg(0), intArg(1));
        break;
      case 12 : //PS 5
        scene.setPictS(intArg(0), smileArg(1));
        break;
      case 13 : //(AP -1 5
        _un = scene.addPict(-1, intArg(0), intArg(1), 0);
        break;
      case 14 : //(AX -1 6
        _un = scene.addPict(-1, intArg(0), intArg(1), intArg(2));
        break;
    }
    m_pstk = 0;
    m_aStack[m_pstk++] = new Value(_un);
  }

  private void dispatchArray(int _ut)
  {
    byte[] _abi = bytesOf(0);
    byte[] _abo = null;
    int _o = 0;
    switch (_ut)
    {
      case 0 : //TAB 3
        _abo = Value.array(intArg(0), intArg(1), bytesOf(2));
        break;
      case 1 : //Index 3
        _o = Value.index(_abi, intArg(1), intArg(2));
        break;
      case 2 : //N_col 1
        _o = Value.nitem(_abi);
        break;
      case 3 : //N_row 1
        _o = Value.nrow(_abi);
        break;
      case 4 : //N_rown 2
        _o = Value.rown(_abi, intArg(1));
        break;
      case 5 : //GetVal 2
        _abo = Value.get(_abi, intArg(1));
        break;
      case 6 : //Setval 3
        _abo = Value.set(_abi, intArg(1), bytesOf(2));
        break;
      case 7 : //SetRow 4
        _abo = Value.setitem(_abi, intArg(1), bytesOf(2), intArg(3));
        break;
      case 8 : //$T 1
        _abo = scene.m_data.decode(_abi);
        break;
    }

    m_pstk = 0;
    m_aStack[m_pstk++] = new Value(_abo, _o);
  }

  private void dispatchCompare(int _ut)
  {
    boolean _bz = false;
    int _u;
    int _n;
    switch (_ut)
    {
      //-----------------------------------------------
      case 0 : //	001	=	03	DAT	Var	      04	B M=SV
        _u = _abTran[m_pvar++] & 0xFF;
        _n = _abTran[m_pvar++] & 0xFF;
        _bz = m_aVar[_u].isEq(_n);
        break;
      //-----------------------------------------------
      case 1 : //	010	=	04	EMPTY	 	        00	Dis
        fail("1");
        break;
      //-----------------------------------------------
      case 2 : //	011	=	05	DAT	NN	          05	D M=SV
        _u = _abTran[m_pvar++] & 0xFF;
        Value _sz = m_aStack[--m_pstk];
        _bz = _sz.equals(m_aVar[_u]);
        break;
      //-----------------------------------------------
      case 3 : //	012	=	06	Arg	N	Var	      07	A M=SV
        _u = _abTran[m_pvar++] & 0xFF;
        _n = _abTran[m_pvar++] & 0xFF;
        _bz = m_aParam[_u].isEq(_n);
        break;
      //-----------------------------------------------
      case 4 : //	013	=	07	EMPTY	 	        00	Ar2
        fail("4");
        break;
      //-----------------------------------------------
      case 5 : //	014	=	08	Arg	NN	          09	A M=SV
        _u = _abTran[m_pvar++] & 0xFF;
        _sz = m_aStack[--m_pstk];
        _bz = _sz.equals(m_aParam[_u]);
        break;
      //-----------------------------------------------
      case 6 : //	SVal	SV
        _sz = m_aStack[--m_pstk];
        Value _sx = m_aStack[--m_pstk];
        _bz = _sz.equals(_sx);
        break;
      //-----------------------------------------------
      case 7 : //	EMPTY
        _bz = sval.isEmpty();
        break;
      //-----------------------------------------------
      default :
        fail("EQ-\u043e\u0448\u0438\u0431\u043a\u0430");
        break;
    }
    sval = _bz ? SV_1 : SV_EMPTY;
  }

  private void dispatchStack(int _ut)
  {
    int _u;
    byte[] _abx;
    Value _sa;
    Value _sv;
    Value _sx;
    switch (_ut)
    {
      case 0 : //01 = 01 DAT NN 000
        _u = _abTran[m_pvar++] & 0xFF;
        m_aStack[m_pstk++] = m_aVar[_u];
        break;
      case 1 : //11 = 01 Arg N 001
        _u = _abTran[m_pvar++] & 0xFF;
        m_aStack[m_pstk++] = m_aParam[_u];
        break;
      case 2 : //02 = 02 LSTR NNNN 002
        _abx = readBytes();
        m_aStack[m_pstk++] = new Value(_abx);
        break;
      case 3 : //03 = 03 M_INT NN 003
        _u = _abTran[m_pvar++] & 0xFF;
        m_aStack[m_pstk++] = new Value(_u);
        break;
      case 4 : //04=04	DATA	MMMMMMMM	00000004	Param	0
        int _v = readInt();
        m_aStack[m_pstk++] = new Value(_v);
        break;
      case 5 : //05=05	VAL	SVAL	00000005	DatName	0
        Value _sz = m_aStack[--m_pstk];
        byte[] _abd = _sz.getBytes();
        if (_abd.length == 0)
          fail("\u041e\u0448\u0438\u0431\u043a\u0430 \u0440\u0430\u0437\u044b\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u044f");
        String _sh = DataCodec.toKey(_abd, 0, _abd.length);
        if (!handleSpecialVar(10, _sh, null))
        {
          byte[] _abVar = (byte[])scene.m_data.get(_sh);
          m_aStack[m_pstk++] = _abVar != null ? new Value(_abVar) : SV_EMPTY;
        }
        break;
      case 6 : //06= 06 DRET 00
        sval = m_aStack[--m_pstk];
        break;
      case 7 : //07 = 01 DAT NN DAT NN 000 000
        _u = _abTran[m_pvar++] & 0xFF;
        int _w = _abTran[m_pvar++] & 0xFF;
        sval = m_aVar[_w].getClone();
        m_aVar[_u] = sval;
        break;
      case 8 : //18 = 08 DAT NN Arg N 000 001
        _u = _abTran[m_pvar++] & 0xFF;
        _w = _abTran[m_pvar++] & 0xFF;
        sval = m_aParam[_w].getClone();
        m_aVar[_u] = sval;
        break;
      case 9 : //09 = 01 DAT NN SVAL 000 000
        _u = _abTran[m_pvar++] & 0xFF;
        sval = m_aStack[--m_pstk].getClone();
        m_aVar[_u] = sval;
        break;
      case 10 : //10 = 07 VAL	SVAL	SV	DatName
        _sa = m_aStack[--m_pstk];
        _sv = m_aStack[--m_pstk];
        _abd = _sa.getBytes();
        if (_abd.length == 0)
        {
          fail("\u041e\u0448\u0438\u0431\u043a\u0430 \u0440\u0430\u0437\u044b\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u044f");
          return;
        }
        _sh = DataCodec.toKey(_abd, 0, _abd.length);
        if (!handleSpecialVar(9, _sh, _sv))
        {
          scene.m_data.put(_sh, _sv.isEmpty() ? null : _sv.getBytes());
          sval = _sv;
        }
        break;
      case 11 : //11 = 01 SVAL SVAL 000 000
        _u = _abTran[m_pvar++] & 0xFF;
        _sv = m_aStack[--m_pstk];
        sval = m_aVar[_u];
        sval.concat(_sv.getBytes());
        break;
      case 12 : //12 = Concat
        _sx = m_aStack[--m_pstk].getClone();
        _sa = m_aStack[--m_pstk];
        _sx.concat(_sa.getBytes());
        m_aStack[m_pstk++] = _sx;
        sval = _sx;
        break;
    }
  }

  // Increments a variable and jumps back while it does not exceed the limit
  private void jumpIfLess(int _ut)
  {
    final int _u = _abTran[m_pvar++] & 0xFF;
    final int _limit = (_ut == 0) ? (_abTran[m_pvar++] & 0xFF) : m_aStack[--m_pstk].getInt();
    final int _addr = readShort();
    m_aVar[_u].intOp(0, 1);
    if (m_aVar[_u].getInt() <= _limit)
      m_pvar = _addr;
  }

  private void dispatchSystem(int _ut)
  {
    byte[] _abx;
    Value _sv;
    switch (_ut)
    {
      case 0 : //Stop
        running = false;
        break;
      case 1 : //Stop, return 1
        running = false;
        sval = SV_1;
        break;
      case 2 : //Stop, return empty
        running = false;
        sval = SV_EMPTY;
        break;
      case 3 : //SRC NNNN
        labelPos = m_pvar;
        int _n = readShort();
        m_pvar += _n;
        break;
      case 4 : //FAIL da
        _abx = readBytes();
        String _sText = DataCodec.toString(_abx, 0, _abx.length);
        fail(_sText);
        break;
      case 5 : //Clear
        scene.m_data.clear();
        sval = SV_EMPTY;
        break;
      case 6 : //DAT@ SVAL N d
        _abx = readBytes();
        _sText = DataCodec.toKey(_abx, 0, _abx.length);
        if (!handleSpecialVar(11, _sText, null))
          scene.m_data.put(_sText, null);
        sval = SV_EMPTY;
        break;
      case 7 : //Var@ SVAL N d
        _sv = m_aStack[--m_pstk];
        _abx = _sv.getBytes();
        _sText = DataCodec.toKey(_abx, 0, _abx.length);
        if (!handleSpecialVar(11, _sText, null))
          scene.m_data.put(_sText, null);
        sval = SV_EMPTY;
        break;
      case 8 : //MemFree
        m_aStack[m_pstk++] = new Value((int)Main.getMemFree());
        break;
      case 9 : //Ph
        m_aStack[m_pstk++] = new Value(main.screen.getHeight());
        break;
      case 10 : //Pw
        m_aStack[m_pstk++] = new Value(main.screen.getWidth());
        break;
      case 11 : //nFlag
        int _uCount = 0;
        int[] _aiFlags = scene.m_data.flags;
        for (int _uWord = 0; _uWord < _aiFlags.length; _uWord++)
        {
          _ut = _aiFlags[_uWord];
          while (_ut != 0)
          {
            _uCount++;
            // clears the lowest set bit
            _ut &= ~(_ut ^ (_ut - 1));
          }
        }
        m_aStack[m_pstk++] = new Value(_uCount);
        break;
      case 12 : //ScriptError
        m_aStack[m_pstk++] = m_sScriptError != null ? new Value(DataCodec.encodeChars(m_sScriptError)) : SV_EMPTY;
        break;
      case 13 : //Vars
        m_aStack[m_pstk++] = m_abVarDump != null ? new Value(m_abVarDump) : SV_EMPTY;
        break;
    }
  }

  private void dispatchMisc(int _ut)
  {
    Value _sz = SV_EMPTY;
    int _n;
    byte[] _abx;
    switch (_ut)
    {
      case 0 : //Mi @
        _sz = timerValue(false, false);
        break;
      case 1 : //Mi #
        _sz = timerValue(false, true);
        break;
      case 2 : //Mi $
        _sz = timerValue(true, false);
        break;
      case 3 : //Mi %
        _sz = timerValue(true, true);
        break;
      case 4 : //Rnd @
        _sz = randomValue(false);
        break;
      case 5 : //Rnd #
        _sz = randomValue(true);
        break;
      case 6 : //FlAG
        _sz = flagBit(false);
        break;
      case 7 : //Flag #
        _sz = flagBit(true);
        break;
      case 8 : //size(SV)
        _sz = new Value(m_aStack[--m_pstk].getBytes().length);
        break;
      case 9 : //chr(NN)
        _n = m_aStack[--m_pstk].getInt();
        _abx = new byte[1];
        _abx[0] = (byte)_n;
        _sz = new Value(_abx);
        break;
      case 10 : //ord(SV)
        _abx = m_aStack[--m_pstk].getBytes();
        _n = (_abx.length != 0) ? (_abx[0] & 0xFF) : 0;
        _sz = new Value(_n);
        break;
    }
    m_aStack[m_pstk++] = _sz;
  }

  private int readArg(boolean _zStack)
  {
    return _zStack ? m_aStack[--m_pstk].getInt() : (_abTran[m_pvar++] & 0xFF);
  }

  private Value timerValue(boolean _zReset, boolean _zStack)
  {
    final int _n = readArg(_zStack);
    if ((_n < 0) || (_n > 9))
      fail("\u041d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 \u0442\u0430\u0439\u043c\u0435\u0440\u0430 "+_n);
    long _now = System.currentTimeMillis();
    Value _sz = new Value((int)(_now - (_n != 0 ? main.times[_n-1] : startTime)));
    if (_zReset && (_n > 0))
      main.times[_n-1] = _now;
    return _sz;
  }

  private Value randomValue(boolean _zStack)
  {
    final int _n = readArg(_zStack);
    if (_n < 2)
      return fail("\u041d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0430: "+_n);
    return new Value(main.getRandom(_n) + 1);
  }

  private Value flagBit(boolean _zStack)
  {
    int _n = readArg(_zStack);
    if (_n <= 0 || _n > 144)
      return fail("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 \u0444\u043b\u0430\u0433\u0430: "+_n);
    _n--;
    final int _u = _n / 24;
    final int _bit = 1 << (_n % 24);
    if ((scene.m_data.flags[_u] & _bit) == 0)
      return SV_EMPTY;
    return SV_1;
  }

  private void dispatchString(int _ut)
  {
    Value t = SV_EMPTY;
    Value _sa;
    Value _sv;
    byte[] _abx;
    int _n;
    switch (_ut)
    {
      case 0 : //Pos(sv, sv)
        _sa = m_aStack[0];
        _sv = m_aStack[1];
        t = new Value(_sa.toString().indexOf(_sv.toString()));
        break;
      case 1 : //sb.SubString
        _abx = m_aStack[0].getBytes();
        _n = m_aStack[1].getInt();
        t = new Value(DataCodec.substr(_abx, _n));
        break;
    }

    m_pstk = 0;
    m_aStack[m_pstk++] = t;
  }

  private void dispatchSubstring(int _ut)
  {
    Value t = null;
    Value _sa;
    Value _sv;
    byte[] _abx;
    int _as;
    if (_ut == 0)
    {
      //Pos(sv, sv, from)
      _sa = m_aStack[0];
      _sv = m_aStack[1];
      _as = m_aStack[2].getInt();
      t = new Value(_sa.toString().indexOf(_sv.toString(), _as));
    }
    else
    {
      //SubString(sv, n, n)
      _abx = m_aStack[0].getBytes();
      _as = m_aStack[1].getInt();
      int _n = m_aStack[2].getInt();
      t = new Value(DataCodec.substr(_abx, _as, _n));
    }

    m_pstk = 0;
    m_aStack[m_pstk++] = t;
  }

  private boolean handleSpecialVar(int _ut, String _sh, Value _sv)
  {
    if ("MASK".equals(_sh))
    {
      if (_ut == 10)
        m_aStack[m_pstk++] = new Value(mask);
      else if (_sv == null)
        mask = 0;
      else
        mask = Value.intOp(_ut, mask, _sv.getInt(), true) & 0xFFFF;
      sval = new Value(mask);
      return true;
    }
    if ("COUNTER".equals(_sh))
    {
      if (_ut == 10)
        m_aStack[m_pstk++] = new Value(counter);
      else if (_sv == null)
        counter = 0;
      else
        counter = Math.max(0, Value.intOp(_ut, counter, _sv.getInt(), false) & 0xFFFF);
      sval = new Value(counter);
      return true;
    }
    if ("FLAG".equals(_sh))
    {
      if (_ut == 10)
        m_aStack[m_pstk++] = new Value(flagBytes());
      else if (_sv == null)
      {
        scene.m_data.flags = new int[6];
        sval = SV_EMPTY;
      }
      else
      {
        int[] _aiNew = parseFlags(_sv.getBytes());
        applyFlags(_ut, _aiNew);
        sval = new Value(flagBytes());
      }
      return true;
    }
    return false;
  }

  private byte[] flagBytes()
  {
    return scene.m_data.getFlagValue().getBytes();
  }

  private int[] parseFlags(byte[] _abFlags)
  {
    int[] _aiFlags = new int[6];
    final Vector _vItems = DataCodec.splitOn(new String(_abFlags), ',');
    for (int i = 0; i < _vItems.size(); i++)
    {
      int _ux = Integer.parseInt((String)_vItems.elementAt(i));
      if ((_ux > 0) && (_ux <= 144))
      {
        _ux--;
        int _uWord = _ux / 24;
        int _uBit = 1 << (_ux % 24);
        _aiFlags[_uWord] |= _uBit;
      }
    }
    return _aiFlags;
  }

  private void applyFlags(int _ut, int[] _aiNew)
  {
    if (_ut == 9)
      scene.m_data.flags = _aiNew;
    else
    {
      final int[] _aiFlags = scene.m_data.flags;
      for (int k = 0; k < _aiFlags.length; k++)
        _aiFlags[k] = Value.intOp(_ut, _aiFlags[k], _aiNew[k], true) & 0xFFFFFF;
    }
  }

  private Value fail(final String _sz)
  {
    if (!m_bScriptError)
      scriptError(_sz+scriptPosition(), scene.m_data.dumpVar(scene));
    running = false;
    sval = SV_EMPTY;
    return sval;
  }

  private String scriptPosition()
  {
    if (_abTran.length > codeEnd)
    {
      final StringBuffer _sb = new StringBuffer();
      appendTrace(_sb);
      return _sb.toString();
    }
    return "";
  }

  private void appendTrace(final StringBuffer _sb)
  {
    _sb.append('\n');
    _sb.append('\u0002');//STX
    _sb.append('\0');
    if (labelPos != 0)
    {
      _sb.append(readString(labelPos));
      for (int _u = 0; m_aParam != null && _u < m_aParam.length; _u++)
      {
        final byte[] _abParam = m_aParam[_u].getBytes();
        _sb.append('.');
        _sb.append(DataCodec.toString(_abParam, 0, _abParam.length));
      }
    }
    _sb.append(" -> ");
    _sb.append(labelAt(m_pvar));
    for (int _u = 0; _u < m_aVar.length; _u++)
    {
      final Value _sv = m_aVar[_u];
      _sb.append('\u0001');
      _sb.append(varName(_u));
      _sb.append('=');
      _sb.append(_sv);
    }
    if (parent != null)
      parent.appendTrace(_sb);
  }

  private String readString(int _u)
  {
    final int _t = (_abTran[_u++] & 0xFF) | ((_abTran[_u++] & 0xFF) << 8);
    return DataCodec.toString(_abTran, _u, _u + _t);
  }

  private int skipCommand(int _u)
  {
    final int _i = (_abTran[_u++] & 0xFF) | ((_abTran[_u++] & 0xFF) << 8);
    return _u + _i;
  }

  private String labelAt(int pos)
  {
    int _u = skipCommands(m_aVar.length) + 2;
    int _w = skipCommand(_u);
    for (; _w < _abTran.length; _w = skipCommand(_u))
    {
      final int _i = (_abTran[_w++] & 0xFF) | ((_abTran[_w++] & 0xFF) << 8);
      if (pos <= _i)
        return readString(_u);
      _u = _w;
    }
    return readString(_u);
  }

  private String varName(int _uVar)
  {
    return readString(skipCommands(_uVar));
  }

  private int skipCommands(int _top)
  {
    int _u = codeEnd;
    for (int t = 0; t < _top; t++)
      _u = skipCommand(_u);
    return _u;
  }
}

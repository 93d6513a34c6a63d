/*
 * Holds the state of one displayed page: the layout rows in m_abRows_htm, a cache of the last
 * smile found in them, the Pict elements addressed by the index addPict returns, and a dirty
 * rectangle in the m_clip fields. Each layout row starts with the row height and the baseline
 * offset, followed by fragments of width, payload length and payload bytes. A smile is a fragment
 * whose payload starts with tag 122 followed by its image number. initOn empties the dirty
 * rectangle, setValue and any Pict change made through getPict grow it, and repaint turns it into
 * one canvas repaint request, so a frame's changes belong between initOn and repaint.
 */
package city;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
	* Класс для хранения различных данных
	*/
public class CityScene
{
    //----------------------------------------------------------------------------
    // Переменные-члены класса
    //----------------------------------------------------------------------------

    // htm документ
    public CityScene m_root=this;
    public CityScene m_owner=this;
    public City m_data=null;
    public int m_iIndex=0;
    public int m_iSub=-1;
    public int m_iScroll=0;
    public int m_iMaskCounter=0; // MASK in the high 16 bits, COUNTER in the low 16
    public TextLine m_background=null; // the page behind its lines
    public TextLine m_lines[]=null;
    public PageSound m_sound=null;
    public byte m_abRows_htm[][]=null;
    public int m_aiLinks_htm[]=new int[13];
    public int m_aiLinkArgs_htm[]=new int[13];
    // okno
    public Style m_style=null;
    public boolean m_bCursor=false;
    public int m_iCursor=0;
    public Vector m_vPict=null;
    //---
    public int m_iNum=-1;
    private int m_iRow=0,m_iCol=0,m_iValue=0,m_iLeft=0,m_iRight=0,m_iTop=0,m_iBottom=0;
    private int m_iAnchorY=0;
    public boolean m_bRepaint=false;
    /**
     * initOn sets these to an empty box with left 1000000, and repaint tests that value to tell
     * that nothing was added.
     */
    public int m_clipLeft=0,m_clipRight=0,m_clipTop=0,m_clipBottom=0;

    //----------------------------------------------------------------------------
    /**
    	* Конструктор по умолчанию
    	*/
    public CityScene()
    {
    }

    //----------------------------------------------------------------------------
    /**
    	* Конструктор
    	*/
    public CityScene(City data,int iStart)
    {
        m_data=data; m_iIndex=iStart;
    }

    //----------------------------------------------------------------------------
    /**
    	* Одинаковы?
    	*/
    public boolean equals(CityScene to)
    {
        // The parameter type is CityScene, so this overloads rather than overrides Object.equals.
        // Two scenes match when they share the same City object, index and sub-index.
        if (to==null) { return false; }
        if (to.m_data==m_data
            && to.m_iIndex==m_iIndex
            && to.m_iSub==m_iSub) {
            return true;
        }
        return false;
    }

    //----------------------------------------------------------------------------
    /**
    	* Получить полную высоту
    	*/
    public int getHeight()
    {
        int i,y=0;
        // Sums the first, unsigned byte of each row, so rows of heights 20 and 200 (stored as byte
        // -56) give 220.
        for (i=0;i<m_abRows_htm.length;i++) {
            y+=(m_abRows_htm[i][0] & 0xff);
        }
        return y;
    }

    //----------------------------------------------------------------------------
    /**
    	* Изменить значение смайла
    	*/
    public void setValue(int num,int value)
    {
        // Loads the smile's row, column and box into the cache. When the value changes, the
        // unchanged box is added to the dirty rectangle before the value byte in the row is
        // overwritten.
        findSmile(num,0,0);
        if (value!=m_iValue) {
            updateClip();
            m_abRows_htm[m_iRow][m_iCol]=(byte)value;
            m_iValue=value;
        }
    }

    //----------------------------------------------------------------------------
    /**
    	* Получить информацию о смайле
    	*/
    public int getSmileInfo(int num,int tag)
    {
        // Tag 0 gives the left x, 1 the top y, 2 the width and any other tag the height. The size
        // is that of the image for the smile's current value, and the top puts the image's bottom
        // on the baseline: a row at y 40 with baseline offset 15 and a 12-pixel image gives 43.
        findSmile(num,0,0);
        Image image=m_data.getImage(m_iValue);
        switch (tag) {
            case 0: return m_iLeft;
            case 1: return m_iAnchorY-image.getHeight();
            case 2: return image.getWidth();
            default: return image.getHeight();
        }
    }

    //----------------------------------------------------------------------------
    /**
    	* Получить информацию об элементе вывода
    	*/
    public int getPictInfo(int num,int tag)
    {
        Pict pict=getPict(num);
        switch (tag) {
            case 0: return pict.m_iX;
            case 1: return pict.m_iY;
            case 2: return pict.m_iZ;
            case 3: return pict.m_iW;
            default: return pict.m_iH;
        }
    }

    //----------------------------------------------------------------------------
    /**
    	* Добавить новый графический примитив
    	*/
    public int addPict(int type,int x,int y,int z)
    {
        // The list is created on first use, and the returned number is the element's position. No
        // method of this class removes elements, so the number stays valid; type -1 adds an
        // element with no image.
        if (m_vPict==null) { m_vPict=new Vector(); }
        Pict pict=new Pict(this,x,y,z);
        if (type!=-1) { pict.setImage(m_data.getImage(type)); }
        m_vPict.addElement(pict);
        return m_vPict.size()-1;
    }

    //----------------------------------------------------------------------------
    /**
    	* Изменить форму графического примитива
    	*/
    public void shape(int type,int num,int w,int h,int arcWidth,int arcHeight)
    {
        Pict pict=getPict(num);
        // For kind 2 arcWidth and arcHeight are corner arc sizes, and for kind 3 Pict.paint passes
        // them as start and arc angle.
        pict.m_iKind=type;
        pict.m_iW=w;
        pict.m_iH=h;
        pict.m_iDx=arcWidth;
        pict.m_iDy=arcHeight;
    }

    //----------------------------------------------------------------------------
    /**
    	* Вывести текст
    	*/
    public void text(int num,byte text[])
    {
        Pict pict=getPict(num);
        pict.m_iKind=4;
        // Kind 4 is text; with no font yet, font(num,-1) assigns the default, and setwh sizes the
        // element from text and font.
        pict.m_acText=DataCodec.decodeChars(text,0,text.length);
        if (pict.m_font==null) { font(num,-1); }
        pict.setwh();
    }

    //----------------------------------------------------------------------------
    /**
    	* Установить шрифт
    	*/
    public void font(int num,int font)
    {
        Pict pict=getPict(num);
        Settings setup=m_data.main.settings;
        // -1 selects the default font, and any other number is looked up in the settings.
        pict.m_font=(font!=-1) ? setup.getFont(font) : setup.getDefaultFont();
        pict.setwh();
    }

    //----------------------------------------------------------------------------
    /**
    	* Установить линию
    	*/
    public void line(int num,int count)
    {
        // line must come before xy for the same element, since it allocates the point arrays; xy
        // indexes run from 0 to count-1.
        Pict pict=getPict(num);
        pict.setLine(count);
    }

    //----------------------------------------------------------------------------
    /**
    	* Установить точку линии
    	*/
    public void xy(int num,int i,int x,int y)
    {
        Pict pict=getPict(num);
        pict.setPoint(i,x,y);
    }

    //----------------------------------------------------------------------------
    /**
    	* Установить цвет рисования
    	*/
    public void color(int num,int color)
    {
        Pict pict=getPict(num);
        pict.m_iBorderColor=color;
    }

    //----------------------------------------------------------------------------
    /**
    	* Установить цвет заливки
    	*/
    public void background(int num,int color)
    {
        Pict pict=getPict(num);
        pict.m_iFillColor=color;
    }

    //----------------------------------------------------------------------------
    /**
    	* Изменить коорданату X
    	*/
    public void setPictX(int num,int x)
    {
        Pict pict=getPict(num);
        pict.m_iX=x;
    }

    //----------------------------------------------------------------------------
    /**
    	* Изменить координату Y
    	*/
    public void setPictY(int num,int y)
    {
        Pict pict=getPict(num);
        pict.m_iY=y;
    }

    //----------------------------------------------------------------------------
    /**
    	* Изменить коорданаты X,Y
    	*/
    public void setPictXY(int num,int x,int y)
    {
        Pict pict=getPict(num);
        pict.m_iX=x; pict.m_iY=y;
    }

    //----------------------------------------------------------------------------
    /**
    	* Изменить глубину изображения
    	*/
    public void setPictZ(int num,int z)
    {
        Pict pict=getPict(num);
        pict.m_iZ=z;
    }

    //----------------------------------------------------------------------------
    /**
    	* Загрузить изображение
    	*/
    public void setPictS(int num,int type)
    {
        Pict pict=getPict(num);
        pict.setImage(m_data.getImage(type));
    }

    //----------------------------------------------------------------------------
    /**
    	* Отобразить дополнительные графические элементы
    	*/
    public void paint(Graphics g,int z)
    {
        if (m_vPict!=null) {
            Pict pict=null;
            // Draws only the elements whose depth equals z, in the order they were added, so each
            // depth needs its own call.
            for (int i=0;i<m_vPict.size();i++) {
                pict=(Pict)m_vPict.elementAt(i);
                pict.paint(g,z);
            }
        }
    }
    
    //----------------------------------------------------------------------------
    /**
    	* Очистить clip
    	*/
    public void initOn()
    {
        m_clipTop=1000000; m_clipLeft=1000000;
        m_clipBottom=-1000000; m_clipRight=-1000000;
        m_bRepaint=false;
    }

    //----------------------------------------------------------------------------
    /**
    	* Отобразить изменившиеся части экрана
    	*/
    public void repaint(GameCanvas display)
    {
        // setClip(false) adds the current box of each element changed through getPict since the
        // last repaint, so both the old and the new position of a moved element get repainted.
        if (m_vPict!=null) {
            Pict pict=null;
            for (int i=0;i<m_vPict.size();i++) {
                pict=(Pict)m_vPict.elementAt(i);
                pict.setClip(false);
            }
        }
        if (m_bRepaint) {
            display.repaint();
        } else if (m_clipLeft!=1000000) {
            // The rectangle is moved to canvas coordinates by subtracting the scroll and widened
            // by one pixel at left and top. With no change at all, only a 1-by-1 area at the
            // origin is requested.
            display.repaint(m_clipLeft-1,m_clipTop-display.scroll-1,m_clipRight-m_clipLeft+1,m_clipBottom-m_clipTop+1);
        } else {
            display.repaint(0,0,1,1);
        }
    }

    //----------------------------------------------------------------------------
    /**
    	* Поиск смайла
    	*/
    public int findSmile(int num,int x,int y)
    {
        boolean bPos=(num!=-1);

        // A repeated positional request for the cached smile returns -1 at once and keeps the
        // cached fields.
        if (bPos && m_iNum==num) {
            return -1;
        }
        
        int iSmileCount=0,r,iTop=0,i,l,iBottom=0,w,iAnchorY,iLeft=0,iRight;

        for (r=0;r<m_abRows_htm.length;r++) {
            byte row[]=m_abRows_htm[r];
            i=0;
            iTop=iBottom;
            iBottom=iTop+(row[i++] & 0xff);
            iAnchorY=iTop+(row[i++] & 0xff); // Базовая линия строки
            iLeft=0; iRight=iLeft; // Смещение от левого поля
            while (i<row.length) {
                w=(row[i++] & 0xff);
                iRight=iLeft+w;
                l=(row[i++] & 0xff);
                // Zero-length fragments only advance x; in a payload, the first byte is the tag
                // and, for a smile, the next byte its value.
                if (l!=0) {
                    // 122 - тег смайла
                    if ((row[i] & 0xff)==122) {
                        // With a number, the nth smile counted across all rows is taken; with num
                        // -1, the smile whose box holds x, y is taken. Example row 20, 15, 30, 0,
                        // 16, 2, 122, 5: a blank 30-pixel fragment, then a smile at x 30 to 46
                        // with value 5, column 7.
                        if ((bPos && iSmileCount==num) ||
                            (!bPos && y>=iTop && y<iBottom && x>=iLeft && x<iRight)) {
                            m_iNum=iSmileCount;
                            m_iRow=r; m_iCol=i+1;
                            m_iValue=(row[i+1] & 0xff);
                            m_iLeft=iLeft; m_iRight=iRight;
                            m_iTop=iTop; m_iBottom=iBottom;
                            m_iAnchorY=iAnchorY;
                            return iSmileCount;
                        }
                        iSmileCount++;
                    }
                    i+=l;
                }
                iLeft=iRight; // Сдвинуть левую границу к следующему фрагменту
            }
        }
        if (bPos) { throw new RuntimeException("Смайл с номером "+num+" не найден"); }
        return -1;
    }

    //----------------------------------------------------------------------------
    /**
    	* Получить графический элемент
    	*/
    private Pict getPict(int num)
    {
        Pict pict=null;
        // Marking the element with setClip(true) before the caller changes it is how its previous
        // box enters the dirty rectangle; a number at or past the list size throws.
        if (m_vPict!=null && num<m_vPict.size()) {
            pict=(Pict)m_vPict.elementAt(num);
            pict.setClip(true);
            return pict;
        }
        throw new RuntimeException("Элемент с номером "+num+" не найден");
    }

    //----------------------------------------------------------------------------
    /**
    	* Перерасчет границ Clip
    	*/
    private void updateClip()
    {
        // Uses the box of the most recently found smile, so findSmile must run first.
        m_clipLeft=Math.min(m_clipLeft,m_iLeft);
        m_clipRight=Math.max(m_clipRight,m_iRight);
        m_clipTop=Math.min(m_clipTop,m_iTop);
        m_clipBottom=Math.max(m_clipBottom,m_iBottom);
    }
}

/*
 * Performs one request and response over a plain socket to the book's host on port 1993, framed as
 * HTTP/1.1. It writes a GET or POST request line, the properties the base class writes through
 * writeProperty, a Content-length line, a blank line and the encoded command as body. It then
 * reads header lines up to the first empty one and, when the response length is positive, passes
 * the stream to readResponce, whose result is returned. m_iOp records the last step reached and is
 * added to the error text stored under EE when anything throws.
 */
package city;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Send       = "POST " / "GET " Uri CR LF
 *              *( <headers> CR LF)
 *              Header CR LF
 *              [Content]
 */
public class PlainExchange extends Exchange
{
    /**
     * Set only while exchange runs, so writeProperty can reach the request stream when
     * writeProperties calls it.
     */
    private OutputStream m_out=null;

    //===========================================================
    // Конструктор
    //===========================================================
    public PlainExchange(Main main,String command,CityScene to,boolean bSend,boolean bLogin)
    {
        super(main,command,to,bSend,bLogin);
    }

    //===========================================================
    // Осуществить обмен
    //===========================================================
    public boolean exchange()
    {
        SocketConnection incoming=null;
        InputStream in=null;
        OutputStream out=null;
        boolean bResult=false;

        try {
            if (m_bStop) { return false; }
            m_fcConnect=app.book.getConnect();
            if (!setDisplay(m_fcConnect)) { return false; }
            m_iOp=1;
            incoming=(SocketConnection)Connector.open(
                "socket://"+app.book.getHost()+":1993");
            m_iOp=2;
            out=incoming.openOutputStream();
            in=incoming.openInputStream();

            //---
            byte abContent[]=encodeCommand();
            Main.m_lastCommand=m_sCommand;

            // A null or empty encoded command makes this a GET with Content-length 0.
            boolean bPostHeader=(abContent!=null && abContent.length>0);

            if (bPostHeader) {
                writeText(out,"POST ");
            } else {
                writeText(out,"GET ");
                m_iOp=3;
            }
            writeText(out,"/"+Model.info[2]+" HTTP/1.1");
            writeCrLf(out);
            m_iOp=4;
            //---
            m_out=out;
            writeProperties();
            writeProperty("Content-length",(abContent!=null) ? String.valueOf(abContent.length) : "0");
            writeCrLf(out);
            if (bPostHeader) {
                m_iOp=11;
                m_bSend=true;
                m_iLength=abContent.length;
                m_fcReceive=app.book.getReceive();
                // For a POST, the receive display is obtained before the body is sent and reused
                // for the response; a refused display closes the connection and returns false.
                if (!setDisplay(m_fcReceive)) { closeAll(incoming,in,out); return false; }
                writeBytes(out,abContent);
            }

            // Ищем Content-Length в заголовке ответа
            String hin=null;
            m_iOp=12;
            m_iLength=0;
            // Читаем все строки заголовка ответа
            while ((hin=readLine(in))!=null) {
                if (hin.length()==0) { break; }
                // Разберем заголовок
                if (hin.startsWith("Content-Length: ")) {
                    // Only a line starting exactly with "Content-Length: " counts, case and single
                    // space included. substring(16) drops that prefix, so "Content-Length: 512"
                    // gives 512, and a non-numeric value throws into the catch below.
                    m_iLength=Integer.parseInt(hin.substring(16));
                }
            }

            m_iOp=13;
            m_iReceive=0;
            m_bSend=false;
            if (m_iLength>0) {
                // Разбираем то, что пришло в ответ
                m_iOp=14;
                if (m_fcReceive==null) {
                    m_fcReceive=app.book.getReceive();
                    if (!setDisplay(m_fcReceive)) { closeAll(incoming,in,out); return false; }
                }
                m_iOp=15;
                bResult=readResponce(in);
            }

            m_iOp=16;
            // Закрываем потоки
            closeAll(incoming,in,out);
        } catch(Exception e) {
            closeAll(incoming,in,out);

            // Failures are stored in the originating scene's data instead of being thrown, and
            // bResult stays false.
            m_fcFrom.m_data.putDecoded("EE",e.toString()+" ("+m_iOp+")");
        }
        m_out=null;
        return bResult;
    }

    //===========================================================
    // Записать детальную информацию
    //===========================================================
    public void writeProperty(String name,String value) throws Exception
    {
        writeText(m_out,name);
        m_out.write(':');
        m_out.write(' ');
        writeText(m_out,value);
        writeCrLf(m_out);
    }

    private void writeText(OutputStream out,String s) throws Exception
    {
        // Uses the platform default encoding.
        byte ab[]=s.getBytes();
        out.write(ab,0,ab.length);
    }

    private void writeCrLf(OutputStream out) throws Exception
    {
        out.write('\r');
        out.write('\n');
    }

    private String readLine(InputStream in) throws Exception
    {
        // Reads one byte per char, drops every CR and stops at LF. It never returns null: at end
        // of stream it returns what was read, possibly empty, which ends the header loop.
        StringBuffer s=new StringBuffer();
        int c;
        while ((c=in.read())!=-1) {
            if (c=='\r') { continue; }
            if (c=='\n') { break; }
            s.append((char)c);
        }
        return s.toString();
    }
}

/*
 * Holds one named attachment record made of a name, a text value and raw bytes, and appends it to
 * a byte stream in a length-prefixed layout. A static helper clears the attachment entries of a
 * City by storing null under six fixed keys.
 */
package city;

import java.io.ByteArrayOutputStream;

/**
	* Запись
	*/
public class Capture
{
    //----------------------------------------------------------------------------
    // Переменные-члены класса
    //----------------------------------------------------------------------------
    public String m_sName=null;
    public String m_sValue=null;
    public byte m_abData[]=null; // Бинарные данные
    
    //----------------------------------------------------------------------------
    /**
    	* Конструктор
    	*/
    public Capture(String name,String value,byte data[])
    {
        m_sName=name;
        m_sValue=value;
        m_abData=data;
    }

    //----------------------------------------------------------------------------
    /**
    	* Удалить записи вложений из данных
    	*/
    public static void erase(City data) {
        data.put("AE",null);
        data.put("VE",null);
        data.put("FE",null);
        data.put("AUDIO",null);
        data.put("VIDEO",null);
        data.put("FOTO",null);
    }

    //----------------------------------------------------------------------------
    /**
    	* Записать запись в поток
    	*/
    public void write(ByteArrayOutputStream b)
    {
        // Each part carries a length prefix. The name's and the value's char counts come from
        // String.length() and are written as shorts, then the data length goes out as an int
        // before the raw bytes. A null field throws NullPointerException after the earlier parts
        // are already written.
        DataCodec.writeShort(m_sName.length(),b);
        DataCodec.writeString(m_sName,b);
        DataCodec.writeShort(m_sValue.length(),b);
        DataCodec.writeString(m_sValue,b);
        DataCodec.writeInt(m_abData.length,b);
        b.write(m_abData,0,m_abData.length);
    }
}

package city;

import java.io.ByteArrayOutputStream;

/**
	* Запись
	*/
public class R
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
    public R(String name,String value,byte data[])
    {
        m_sName=name;
        m_sValue=value;
        m_abData=data;
    }

    //----------------------------------------------------------------------------
    /**
    	* Удалить записи вложений из данных
    	*/
    public static void erase(C data) {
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
        K.x_(m_sName.length(),b);
        K.v_(m_sName,b);
        K.x_(m_sValue.length(),b);
        K.v_(m_sValue,b);
        K.c_(m_abData.length,b);
        b.write(m_abData,0,m_abData.length);
    }
}

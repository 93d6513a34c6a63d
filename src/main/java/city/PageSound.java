package city;

/**
 * A page's background sound, as its style describes it: the media index in the quest, the
 * content type, the repeat count, the volume and, once read, the clip itself.
 */
public class PageSound
{
    public int m_iMedia=0; // Номер медиа в квесте
    public String m_sType=null; // Тип содержимого
    public int m_iRepeat=0;
    public int m_iVolume=0;
    /**
     * This stays null until the clip has been read. The other fields can be set without it.
     */
    public byte m_abData[]=null;
}

/*
 * Draws one scene element at a chosen depth, either an image or, by its kind, a rectangle, rounded
 * rectangle, arc, text or polyline, with fill and border colors. CityScene creates and changes
 * these elements and calls setClip around each change and each repaint. setClip grows the owner's
 * dirty rectangle with the element's box.
 */
package city;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
	* Графический примитив
	*/
public class Pict
{
    //----------------------------------------------------------------------------
    // Переменные-члены класса
    //----------------------------------------------------------------------------
    private CityScene m_owner=null;
    /**
     * When set, the image is drawn instead of the shape given by m_iKind.
     */
    private Image m_image=null;
    //---
    public int m_iKind=0; // Тип: 1-прямоугольник, 2-скруглённый прямоугольник, 3-дуга, 4-текст, 5-линия
    /**
     * -1 in either color skips that part of the drawing.
     */
    public int m_iBorderColor=-1;
    public int m_iFillColor=-1;
    /**
     * Corner arc sizes for kind 2, start and arc angle in degrees for kind 3.
     */
    public int m_iDx=0;
    public int m_iDy=0;
    public Font m_font=null; // Шрифт
    public char m_acText[]=null;
    private int m_aiXs[]=null; // Координаты X точек линии
    private int m_aiYs[]=null;
    /**
     * Bounding box of the line's points; it always includes the origin because setLine resets it
     * to 0.
     */
    private int m_iMinX=0,m_iMaxX=0;
    private int m_iMinY=0,m_iMaxY=0;
    public int m_iX=0,m_iY=0,m_iZ=0;
    public int m_iW=0,m_iH=0;
    //---
    private boolean m_bClipped=false; // Изменение состояния повлияло на Clip
    
    //----------------------------------------------------------------------------
    /**
    	* Конструктор
    	*/
    public Pict(CityScene owner,int x,int y,int z)
    {
        m_owner=owner;
        m_iX=x; m_iY=y; m_iZ=z;
    }
    
    //----------------------------------------------------------------------------
    /**
    	* Отрисовка на заданной глубине
    	*/
    public void paint(Graphics g,int z)
    {
        if (z==m_iZ) {
            // Если поступило задание ее вывести
            if (m_image!=null) {
                // Вывести картинку от левого верхнего угла
                g.drawImage(m_image,m_iX,m_iY,Graphics.TOP|Graphics.LEFT);
            } else if (m_iKind==1) {
                if (m_iFillColor!=-1) {
                    // Залить прямоугольник
                    g.setColor(m_iFillColor);
                    g.fillRect(m_iX,m_iY,m_iW,m_iH);
                }
                if (m_iBorderColor!=-1) {
                    // Нарисовать рамку
                    g.setColor(m_iBorderColor);
                    // drawRect covers width+1 by height+1 pixels, so w-1 and h-1 keep the border
                    // on the same area as the fill.
                    g.drawRect(m_iX,m_iY,m_iW-1,m_iH-1);
                }
            } else if (m_iKind==2) {
                if (m_iFillColor!=-1) {
                    // Залить скруглённый прямоугольник
                    g.setColor(m_iFillColor);
                    g.fillRoundRect(m_iX,m_iY,m_iW,m_iH,m_iDx,m_iDy);
                }
                if (m_iBorderColor!=-1) {
                    // Нарисовать рамку
                    g.setColor(m_iBorderColor);
                    g.drawRoundRect(m_iX,m_iY,m_iW-1,m_iH-1,m_iDx,m_iDy);
                }
            } else if (m_iKind==3) {
                if (m_iFillColor!=-1) {
                    // Залить дугу
                    g.setColor(m_iFillColor);
                    g.fillArc(m_iX,m_iY,m_iW,m_iH,m_iDx,m_iDy);
                }
                if (m_iBorderColor!=-1) {
                    // Нарисовать рамку
                    g.setColor(m_iBorderColor);
                    g.drawArc(m_iX,m_iY,m_iW-1,m_iH-1,m_iDx,m_iDy);
                }
            } else if (m_iKind==4){
                if (m_iFillColor!=-1) {
                    // Закрасить фон и установить текущий
                    g.setColor(m_iFillColor);
                    g.fillRect(m_iX,m_iY,m_iW,m_iH);
                }
                if (m_iBorderColor!=-1) {
                    // Установить шрифт и выплюнуть текст
                    g.setColor(m_iBorderColor);
                    if (m_font!=null) { g.setFont(m_font); }
                    if (m_acText!=null) {
                        // With the TOP|LEFT anchor m_iX, m_iY is the top-left corner of the text,
                        // not its baseline.
                        g.drawChars(m_acText,0,m_acText.length,m_iX,m_iY,Graphics.TOP|Graphics.LEFT);
                    }
                }
            } else if (m_iKind==5){
                if (m_iFillColor!=-1) {
                    // Закрасить фон
                    g.setColor(m_iFillColor);
                    g.fillRect(m_iX,m_iY,m_iW,m_iH);
                }
                if (m_iBorderColor!=-1) {
                    // Провести линию
                    g.setColor(m_iBorderColor);
                    int i;
                    // The points are shifted so the bounding box corner lands on m_iX, m_iY.
                    // Points (-4,2) and (6,-3) have minimum (-4,-3), so the first is drawn at
                    // m_iX, m_iY+5. Fewer than two points draw nothing.
                    int dx=m_iX-m_iMinX,dy=m_iY-m_iMinY;
                    for (i=1;i<m_aiXs.length;i++) {
                        g.drawLine(dx+m_aiXs[i-1],dy+m_aiYs[i-1],
                            dx+m_aiXs[i],dy+m_aiYs[i]);
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------
    /**
    	* Установить ширину и высоту фрагмента текста
    	*/
    public void setwh() {
        if (m_iKind==4) {
            if (m_acText!=null && m_font!=null) {
                // Text size is the font's width of all characters and its line height; without
                // text or font, the old size stays.
                m_iW=m_font.charsWidth(m_acText,0,m_acText.length);
                m_iH=m_font.getHeight();
            }
        }
    }
    
    //----------------------------------------------------------------------------
    /**
    	* Загрузить картинку
    	*/
    public void setImage(Image image) {
        m_image=image;
        m_iW=image.getWidth();
        m_iH=image.getHeight();
    }

    //----------------------------------------------------------------------------
    /**
    	* Инициализировать линию
    	*/
    public void setLine(int count) {
        m_iKind=5;
        m_aiXs=new int[count];
        m_aiYs=new int[count];
        m_iMinX=m_iMaxX=m_iMinY=m_iMaxY=0;
    }

    //----------------------------------------------------------------------------
    /**
    	* Установить одну точку линии
    	*/
    public void setPoint(int i,int x,int y) {
        m_aiXs[i]=x; m_aiYs[i]=y;
        // The box only grows, so overwriting a point does not shrink it; points (5,5) and (10,8)
        // give a size of 10 by 8, measured from the origin.
        m_iMinX=Math.min(m_iMinX,x); m_iMaxX=Math.max(m_iMaxX,x);
        m_iMinY=Math.min(m_iMinY,y); m_iMaxY=Math.max(m_iMaxY,y);
        m_iW=m_iMaxX-m_iMinX; m_iH=m_iMaxY-m_iMinY;
    }

    //----------------------------------------------------------------------------
    /**
    	* Перерасчет границ Clip
    	*/
    public void setClip(boolean bClipped) {
        // The box is added only when the flag equals the argument, and then the flag flips. A
        // fresh element gains nothing from getPict's setClip(true), adds its box at the next
        // repaint and flips to true. A later getPict adds the box before the change and flips
        // back, so the next repaint adds the new box, and an unchanged element adds nothing.
        if (m_bClipped==bClipped) {
            // Only depths below 2 add to the rectangle, though the flag flips at every depth. y is
            // shifted by the screen scroll, which the owner's repaint subtracts again.
            if (m_iZ<2) {
                int yss=m_owner.m_data.main.screen.scroll;
                m_owner.m_clipLeft=Math.min(m_owner.m_clipLeft,m_iX);
                m_owner.m_clipRight=Math.max(m_owner.m_clipRight,m_iX+m_iW);
                m_owner.m_clipTop=Math.min(m_owner.m_clipTop,m_iY+yss);
                m_owner.m_clipBottom=Math.max(m_owner.m_clipBottom,
                    m_iY+yss+m_iH);
            }
            m_bClipped=!m_bClipped;
        }
    }
}

/*
 * Computes a growing clip rectangle for a screen reveal. The constructor places the start
 * rectangle at an edge, corner or centre of the canvas chosen by type, and each calc widens it by
 * the step on every side up to the canvas bounds. setClip applies it until it covers the whole
 * canvas.
 */
package city;

import javax.microedition.lcdui.Graphics;

/**
	* Класс эффектов отображения
	*/
public class ScreenEffect
{
    //----------------------------------------------------------------------------
    // Переменные-члены класса
    //----------------------------------------------------------------------------
    private int m_iWidth=0,m_iHeight=0,m_iLeft=0,m_iRight=0,
        m_iTop=0,m_iBottom=0,m_iStepX=0,m_iStepY=0;

    //----------------------------------------------------------------------------
    /**
    	* Конструктор
    	*
    	* @param canvas Холст, по размерам которого строится эффект
    	*/
    public ScreenEffect(GameCanvas canvas,int type,int count) {
        m_iWidth=canvas.getWidth(); m_iHeight=canvas.getHeight();
        m_iRight=m_iWidth; m_iBottom=m_iHeight;
        m_iStepY=m_iStepX=count;
        // count is the step in pixels per calc, and types growing from the middle on an axis halve
        // that axis' step, to at least 1; any other type starts at full size. Example: type 1 on a
        // 240-pixel wide canvas with count 40 grows from the left edge and covers the width after
        // 6 calls.
        switch (type) {
            case 1: m_iRight=0; break;
            case 2: m_iLeft=m_iWidth; break;
            case 3: m_iBottom=0; break;
            case 4: m_iTop=m_iHeight; break;
            case 5: m_iStepY=m_iStepX=Math.max(1,count/2);
                m_iLeft=m_iRight=m_iWidth/2;
                m_iTop=m_iBottom=m_iHeight/2; break;
            case 6: m_iBottom=m_iRight=0; break;
            case 7: m_iRight=0; m_iTop=m_iBottom; break;
            case 8: m_iStepY=Math.max(1,count/2);
                m_iRight=0; m_iTop=m_iBottom=m_iHeight/2; break;
            case 9: m_iLeft=m_iWidth; m_iBottom=0; break;
            case 10: m_iLeft=m_iWidth; m_iTop=m_iHeight; break;
            case 11: m_iStepY=Math.max(1,count/2);
                m_iLeft=m_iWidth; m_iTop=m_iBottom=m_iHeight/2; break;
            case 12: m_iStepX=Math.max(1,count/2);
                m_iBottom=0; m_iLeft=m_iRight=m_iWidth/2; break;
            case 13: m_iStepX=Math.max(1,count/2);
                m_iTop=m_iHeight; m_iLeft=m_iRight=m_iWidth/2; break;
        }
    }

    //----------------------------------------------------------------------------
    /**
    	* Рассчитать поправки
    	*/
    public void calc() {
        m_iLeft=Math.max(0,m_iLeft-m_iStepX);
        m_iRight=Math.min(m_iWidth,m_iRight+m_iStepX);
        m_iTop=Math.max(0,m_iTop-m_iStepY);
        m_iBottom=Math.min(m_iHeight,m_iBottom+m_iStepY);
    }
    
    //----------------------------------------------------------------------------
    /**
    	* Установить clip
    	*/
    public boolean setClip(Graphics g) {
        int w=m_iRight-m_iLeft,h=m_iBottom-m_iTop;
        // Returns false once the rectangle equals the canvas, so the caller knows the effect is
        // over and no clip was set.
        if (h<m_iHeight || w<m_iWidth) {
            g.setClip(m_iLeft,m_iTop,w,h);
            return true;
        } else {
            return false;
        }
    }
}

/*
 * Shows a choice list for one Request item and writes the chosen string into the scene's City
 * under the item's variable. Entries come from the item itself (select 16), from the settings'
 * directory names (select 0) or from the settings list at the select number. Select and remove
 * store the choice and run the item's matching command, add appends it and clear removes the
 * variable. Each of these, and back, ends with an update or a command on the scene.
 */
package city;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Визуальная форма
 */
public final class SelectForm implements CommandListener
{
    //===========================================================
    // Переменные
    //===========================================================
    private Main m_main=null; // Текущая форма верхнего уровня
    //---
    private Request m_item=null; // Описание элемента
    private CityScene m_state=null; // Текущее состояние
    private boolean m_bRefresh=false; // Обновить экран
    //---
    public List m_list=null;

    //===========================================================
    // Конструктор формы
    //===========================================================
    public SelectForm(Main main,Request item,CityScene state,boolean bRefresh)
    {
        m_main=main;
        m_item=item; // Описание элемента
        m_state=state; // Текущее состояние
        m_bRefresh=bRefresh; // Обновить экран

        String data[]=null;
        if (m_item.m_iSelect==16) {
            data=m_item.getList();
        } else {
            if (m_item.m_iSelect==0) {
                data=m_main.settings.m_sdir.getNames();
            } else {
                data=m_main.settings.m_list[m_item.m_iSelect];
            }
        }

        //---
        // Создать список
        m_list=new List(m_item.m_sTitle,
            List.IMPLICIT,data,null);
        m_list.setCommandListener(this);
        m_list.addCommand(Main.selectCommand);
        m_list.addCommand(Main.viewCommand);
        // Add appears only when the item allows it, and remove replaces clear only when the item
        // has a remove command.
        if (m_item.m_bAdd) {
            m_list.addCommand(Main.addCommand);
        }
        if (m_item.m_sRemoveCommand!=null) {
            m_list.addCommand(Main.removeCommand);
        } else {
            m_list.addCommand(Main.clearCommand);
        }
        m_list.addCommand(Main.backCommand);
    }

    //===========================================================
    // Получить Displayable
    //===========================================================
    public final Displayable getDisplayable()
    {
        return m_list;
    }

    //===========================================================
    // Обработчик событий
    //===========================================================
    public final void commandAction(Command c,Displayable d)
    {
        // An IMPLICIT list fires List.SELECT_COMMAND when an entry is chosen directly, so it is
        // handled like the select command.
        if (c==Main.selectCommand || c==List.SELECT_COMMAND) {
            finish(true);
        } else if (c==Main.removeCommand) {
            finish(false);
        } else if (c==Main.addCommand) {
            City dst=m_state.m_data;
            // ERROR is cleared before every change of the variable. Entries are joined by a
            // newline, so adding b to a variable holding a stores a, newline, b; an unset variable
            // just takes the entry.
            dst.put("ERROR",null);
            //---
            String value=m_list.getString(m_list.getSelectedIndex());
            String list=dst.getString(m_item.m_sVar);
            if (list==null) {
                list=value;
            } else {
                list=list+"\n"+value;
            }
            dst.putDecoded(m_item.m_sVar,list);
            //---
            update();
        } else if (c==Main.viewCommand) {
            String value=m_list.getString(m_list.getSelectedIndex());
            //---
            Alert alert=new Alert("Просмотр",value,null,AlertType.INFO);
            // The alert returns to this list when dismissed.
            m_main.display.setCurrent(alert,m_list);
        } else if (c==Main.clearCommand) {
            City dst=m_state.m_data;
            dst.put("ERROR",null);
            dst.put(m_item.m_sVar,null);
            //---
            update();
        } else if (c==Main.backCommand) {
            update();
        }
    }

    //===========================================================
    // Завершить работу формы
    //===========================================================
    private void finish(boolean bOk)
    {
        City dst=m_state.m_data;
        dst.put("ERROR",null);
        //---
        String value=m_list.getString(m_list.getSelectedIndex());
        dst.putDecoded(m_item.m_sVar,value);
        String command=(bOk) ? m_item.m_sSelectCommand : m_item.m_sRemoveCommand;
        // Without a command for the chosen action, only the scene is updated; with one,
        // elabCommand handles it instead.
        if (command!=null) {
            // Выполнить команду
            m_main.elabCommand(command,m_state,m_bRefresh);
        } else {
            update();
        }
    }

    //===========================================================
    // Обновить данные
    //===========================================================
    private void update()
    {
        // Passes on the refresh flag given at construction.
        m_main.updateCommand(m_state,m_bRefresh,false);
    }
}

/*
 * Shows a text box for editing one request variable of a scene and writes the result back into the
 * scene's variable map. The constructor prefills the box from that map, or from the capture name
 * for the variable CAPTURE. commandAction validates and stores the text on OK and empties the box
 * on Clear. On OK or Back it hands control back to Main, either through the field's select command
 * or by redrawing the scene.
 */
package city;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class SetForm implements CommandListener {

    private Main main = null;
    private Request field = null;
    private CityScene node = null;
    private boolean inPlace = false;

    public TextBox m_tb = null;

    private boolean isCapture = false;

    public SetForm(Main main, Request field, CityScene node,
             boolean inPlace) {

        this.main = main;
        this.field = field;
        this.node = node;
        this.inPlace = inPlace;

        int type = this.field.m_iType;
        int maxsize = this.field.m_iMaxLength;
        String varName = this.field.m_sVar;

        isCapture = "CAPTURE".equals(varName);

        // fill with existing value
        String value = null;
        if(isCapture) {
            value = main.getCaptureName();
        } else {
            value = node.m_data.getString(varName);
        }
        // An existing value longer than maxsize, or non-numeric for a NUMERIC box, is dropped,
        // since the MIDP TextBox constructor rejects text that breaks its size or constraints.
        if (value != null) {
            if (value.length() > maxsize) {
                value = null;
            } else {
                if (type == TextField.NUMERIC) {
                    if (!DataCodec.isNumeric(value)) {
                        value = null;
                    }
                }
            }
        }

        // create text box
        m_tb = new TextBox(field.m_sTitle, value, maxsize, type);
        m_tb.setCommandListener(this);
        m_tb.addCommand(Main.okCommand);
        m_tb.addCommand(Main.clearCommand);
        m_tb.addCommand(Main.backCommand);
    }

    public final Displayable getDisplayable() {
        return m_tb;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == Main.okCommand) {
            String name = field.m_sVar;
            String value = m_tb.getString();
            City vars = node.m_data;
            // try to save the value
            vars.put("ERROR", null);
            vars.put(name, null);
            if (value != null && value.length() != 0) {
                // Check 137 compares integers with MAXACCOUNTTO: 500 against a maximum of 300 sets
                // ERROR to MAXACCOUNTTOERR. If MAXACCOUNTTO is missing or either value fails to
                // parse, nothing is stored.
                if (field.m_iCheck == 137) {
                    // check against maximum
                    String maxVal = vars.getString("MAXACCOUNTTO");
                    if (maxVal != null) {
                        try {
                            int b1 = Integer.parseInt(value);
                            int b2 = Integer.parseInt(maxVal);
                            if (b1 > b2) {
                                vars.put("ERROR", vars.get("MAXACCOUNTTOERR"));
                            } else {
                                vars.putDecoded(name, value);
                            }
                        } catch (Exception ex) {
                        }
                    }
                } else if(field.m_iCheck != 0) {
                    // Any other nonzero check demands an exact trimmed length; on a mismatch ERROR
                    // gets the book text whose id is the check code.
                    value = value.trim();
                    if(value.length() != field.m_iCheckLength) {
                        vars.put("ERROR", 
                            main.book.getBytes(field.m_iCheck));
                    } else {
                        vars.putDecoded(name, value);
                    }
                    
                } else {
                    value = value.trim();
                    if(isCapture) {
                        main.setCaptureName(value);
                    } else {
                        // A message is also kept in settings, besides the scene variable.
                        if ("MESSAGE".equals(name)) {
                            main.settings.storeMessage(value);
                        }
                        vars.putDecoded(name, value);
                    }
                }
            }
            // execute select command
            String selectCommand = field.m_sSelectCommand;
            // The select command runs even when validation has set ERROR.
            if (selectCommand != null) {
                main.elabCommand(selectCommand, node, inPlace);
            } else {
                // refresh
                refresh();
            }

        } else if (c == Main.clearCommand) {
            // clear the text
            m_tb.setString("");
        } else if (c == Main.backCommand) {
            // Back leaves the variable untouched and only redraws.
            refresh();
        }
    }

    private void refresh() {
        main.updateCommand(node, inPlace, false);
    }
}

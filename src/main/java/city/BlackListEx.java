/*
 * Builds a form for putting a resident on a forum or chat blacklist for one of four periods, with
 * a reason, and sends the result as one text message through main.exchange. The constructor
 * assembles the widgets and registers itself as their command listener. commandAction reads the
 * fields only when the send command fires and passes them to sendBlock, which picks a command word
 * from the static period tables and formats the request. The back command returns control to main
 * with the scene given at construction.
 */
package city;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final
class BlackListEx
    implements CommandListener
{
	private
	Main
		main;

	private
	CityScene
		context;

	public
	Form
		m_frm;

	private
	ChoiceGroup
	 forumGroup;

	private
	ChoiceGroup
	 periodGroup;

	private
	TextField
	 userIdField;

	private
	TextField
	 targetIdField;

	private
	TextField
	 reasonField;

	/**
	 * The order matches the four period choices appended in the constructor, so the selected index
	 * picks the command word directly; chatPeriods follows the same order.
	 */
	private static
	String
	 forumPeriods[] = {"FPBL1H", "FPBL1", "FPBL7", "FPBL30"};

	private static
	String
	 chatPeriods[] = {"CPBL1H", "CPBL1", "CPBL7", "CPBL30"};

	public
	BlackListEx(Main u, CityScene ct)
    {
		main = u;
		context = ct;
		// Item 0 is the forum choice and item 1 the chat choice; sendBlock treats index 0 as forum
		// and any other index as chat.
		forumGroup = new ChoiceGroup (null, ChoiceGroup.EXCLUSIVE);
		forumGroup.append ("в форуме", null);
		forumGroup.append ("в чате", null);
		userIdField = new TextField (null, null, 8, TextField.NUMERIC);
		targetIdField = new TextField (null, null, 8, TextField.NUMERIC);
		reasonField = new TextField (null, null, 200, TextField.ANY);
		ChoiceGroup group = new ChoiceGroup (null, ChoiceGroup.EXCLUSIVE);
		group.append ("на час,", null);
		group.append ("на сутки,", null);
		group.append ("на неделю,", null);
		group.append ("на месяц", null);
		periodGroup = group;
		Form form = new Form ("Черный список");
		form.append ("Я хочу внести жителя:");
		form.append (userIdField);
		form.append ("в черный список");
		form.append (forumGroup);
		form.append ("с идентификатором:");
		form.append (targetIdField);
		form.append ("сроком");
		form.append (periodGroup);
		form.append ("по следующей причине:");
		form.append (reasonField);
		m_frm = form;
		// One listener handles both commands added below; both are shared static commands of Main,
		// so commandAction tells them apart by reference.
		form.setCommandListener( this );
		form.addCommand( Main.backCommand );
		form.addCommand( Main.rCommand );
	}

	public
	Displayable
	getDisplayable()
	{
		return m_frm;
	}

	public
	void
	commandAction(Command cmd, Displayable d)
	{
		if (cmd == Main.backCommand) {
			goBack();
		} else if (cmd == Main.rCommand) {
			sendBlock(userIdField.getString(), forumGroup.getSelectedIndex(),
				periodGroup.getSelectedIndex(), targetIdField.getString(), reasonField.getString());
		}
	}

	private
	void
	goBack()
	{
		main.updateCommand(context, true, false);
	}

	private
	void
	sendBlock(String userId, int intent, int period, String entryId, String comment)
	{
		String periodCommand;
		// For example, chat with the week choice selected gives intent 1 and period 2, which picks
		// CPBL7.
		if (intent == 0) {
			periodCommand = forumPeriods [period];
		} else {
			periodCommand = chatPeriods [period];
		}
		StringBuffer sb = new StringBuffer();
		if (intent == 0) {
			sb.append("FID=").append(entryId);
		} else {
			sb.append("CID=").append(entryId);
		}
		String idPart = sb.toString();
		// Only the free-text reason passes through DataCodec.escapeString. The two ids come from numeric
		// fields of at most 8 characters.
		String reason = DataCodec.escapeString(comment);
		sb = new StringBuffer();
		// Forum, week, entry 42 and user 7 give "FPBL7 FID=42 UID=7 REASON=" followed by the
		// escaped reason, with single spaces between the parts.
		sb.append(periodCommand).append(" ").append(idPart).append(" UID=").append(userId).append(" REASON=").append(reason);
		String msg = sb.toString();
		// The request goes out together with the scene this form was opened from.
		main.exchange(msg, context, true);
	}

}

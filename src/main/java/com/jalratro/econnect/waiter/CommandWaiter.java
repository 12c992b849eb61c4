/*
 * Turns one line of console text into a call on the console service and renders the reply as text.
 * execute splits the line into a command word and its arguments. EC and SQL get the raw argument
 * text; every other command gets a map from upper-cased switch names to value lists, with leading
 * bare words filed under "@". The matching ConsoleHome method is then called, except that SIGNIN
 * goes to RegistryHome. Record sets that come back are rendered as columns. Invalid usage, unknown
 * commands and any Throwable end up as a false return with the error text in message.
 */
package com.jalratro.econnect.waiter;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFieldTextFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.homeintf.CommandHome;
import com.jalratro.econnect.homeintf.ConsoleHome;
import com.jalratro.econnect.homeintf.RegistryHome;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.SessionWaiter;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.MachineInformation;
import com.jalratro.econnect.util.TokenParser;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class CommandWaiter extends SessionWaiter implements CommandHome {
	/**
	 * These constants are the words a user types, matched after the typed word is upper-cased, so
	 * "kill" and "KILL" are the same command. Each one is also a key in the resource bundle:
	 * help() reads its help line from that key, and the invalid-command message quotes it.
	 */
	public static final String CMD_ADD_USER = "ADDUSER"; //$NON-NLS-1$
	public static final String CMD_CLEAR_DATA_SOURCE = "CLEARDS"; //$NON-NLS-1$
	public static final String CMD_CLEAR_CLERK = "CLEARCLK"; //$NON-NLS-1$
	public static final String CMD_CLEAR_HOOK = "CLEARHOOK"; //$NON-NLS-1$
	public static final String CMD_CLEAR_HANDLER = "CLEARHDLR"; //$NON-NLS-1$
	public static final String CMD_CLOSE_SCHEDULER = "CLOSESCH"; //$NON-NLS-1$
	public static final String CMD_CLOSE_SERVICE = "CLOSESV"; //$NON-NLS-1$
	public static final String CMD_DATA_SOURCE_NOW = "DSNOW"; //$NON-NLS-1$
	public static final String CMD_EXTERNAL_COMMAND = "EC"; //$NON-NLS-1$
	public static final String CMD_ECHO = "ECHO"; //$NON-NLS-1$
	public static final String CMD_GC = "GC"; //$NON-NLS-1$
	public static final String CMD_HANDLER_INFORMATION = "HDLRINFO"; //$NON-NLS-1$
	public static final String CMD_HANDLER_LOAD = "HDLRLOAD"; //$NON-NLS-1$
	public static final String CMD_KILL = "KILL"; //$NON-NLS-1$
	public static final String CMD_KILL_HANDLER = "KILLHDLR"; //$NON-NLS-1$
	public static final String CMD_LIST = "?"; //$NON-NLS-1$
	public static final String CMD_LIST_DATA_SOURCE = "LISTDS"; //$NON-NLS-1$
	public static final String CMD_LIST_HANDLER = "LISTHDLR"; //$NON-NLS-1$
	public static final String CMD_LIST_RECEIVER = "LISTRCVR"; //$NON-NLS-1$
	public static final String CMD_LIST_SENDER = "LISTSDR"; //$NON-NLS-1$
	public static final String CMD_LIST_SCHEDULER = "LISTSCH"; //$NON-NLS-1$
	public static final String CMD_LIST_SERVICE = "LISTSV"; //$NON-NLS-1$
	public static final String CMD_LIST_USER = "LISTUSER"; //$NON-NLS-1$
	public static final String CMD_NOW = "NOW"; //$NON-NLS-1$
	public static final String CMD_PAUSE_SERVICE = "PAUSESV"; //$NON-NLS-1$
	public static final String CMD_PING_SERVICE = "PINGSV"; //$NON-NLS-1$
	public static final String CMD_QUIT = "QUIT"; //$NON-NLS-1$
	public static final String CMD_REMOVE_USER = "RMUSER"; //$NON-NLS-1$
	public static final String CMD_RESET_DATA_SOURCE = "RESETDS"; //$NON-NLS-1$
	public static final String CMD_RESUME_SERVICE = "RESUMESV"; //$NON-NLS-1$
	public static final String CMD_SERVER_INFORMATION = "SVRINFO"; //$NON-NLS-1$
	public static final String CMD_SERVICE_INFORMATION = "SVINFO"; //$NON-NLS-1$
	public static final String CMD_SESSION_INFORMATION = "SSNINFO"; //$NON-NLS-1$
	public static final String CMD_SET_DATA_SOURCE = "SETDS"; //$NON-NLS-1$
	public static final String CMD_SHUT_DOWN = "SHUTDOWN"; //$NON-NLS-1$
	public static final String CMD_SIGN_IN = "SIGNIN"; //$NON-NLS-1$
	public static final String CMD_SQL = "SQL"; //$NON-NLS-1$
	public static final String CMD_START_SCHEDULER = "STARTSCH"; //$NON-NLS-1$
	public static final String CMD_START_SERVICE = "STARTSV"; //$NON-NLS-1$
	public static final String CMD_TRACE = "TRACE"; //$NON-NLS-1$
	public static final String CMD_UNTRACE = "UNTRACE"; //$NON-NLS-1$
	public static final String CMD_TRACE_SERVICE = "TRACESV"; //$NON-NLS-1$
	public static final String CMD_UNTRACE_SERVICE = "UNTRACESV"; //$NON-NLS-1$
	public static final String CMD_WHO = "WHO"; //$NON-NLS-1$
	public static final String CMD_WHO_AM_I = "WHOAMI"; //$NON-NLS-1$

	/**
	 * Fixes the order of the lines printed by the "?" command and nothing else; execute dispatches
	 * by comparing against the constants directly. A command left out of this array still runs but
	 * is missing from the help text. Every name listed here needs a matching bundle key, or help()
	 * fails.
	 */
	private String[] commandNames = {
		// @formatter:off
		CMD_LIST,
		CMD_ADD_USER,
		CMD_CLEAR_DATA_SOURCE,
		CMD_CLEAR_CLERK,
		CMD_CLEAR_HOOK,
		CMD_CLEAR_HANDLER,
		CMD_CLOSE_SCHEDULER,
		CMD_CLOSE_SERVICE,
		CMD_DATA_SOURCE_NOW,
		CMD_EXTERNAL_COMMAND,
		CMD_ECHO,
		CMD_GC,
		CMD_HANDLER_INFORMATION,
		CMD_HANDLER_LOAD,
		CMD_KILL,
		CMD_KILL_HANDLER,
		CMD_LIST_DATA_SOURCE,
		CMD_LIST_HANDLER,
		CMD_LIST_RECEIVER,
		CMD_LIST_SCHEDULER,
		CMD_LIST_SENDER,
		CMD_LIST_SERVICE,
		CMD_LIST_USER,
		CMD_NOW,
		CMD_PAUSE_SERVICE,
		CMD_PING_SERVICE,
		CMD_QUIT,
		CMD_REMOVE_USER,
		CMD_RESET_DATA_SOURCE,
		CMD_RESUME_SERVICE,
		CMD_SERVER_INFORMATION,
		CMD_SERVICE_INFORMATION,
		CMD_SESSION_INFORMATION,
		CMD_SHUT_DOWN,
		CMD_SIGN_IN,
		CMD_SET_DATA_SOURCE,
		CMD_SQL,
		CMD_START_SCHEDULER,
		CMD_START_SERVICE,
		CMD_TRACE,
		CMD_UNTRACE,
		CMD_TRACE_SERVICE,
		CMD_UNTRACE_SERVICE,
		CMD_WHO,
		CMD_WHO_AM_I,
		// @formatter:on
	};

	/**
	 * Loaded once per class, from a bundle named after this class's package plus ".Res". It holds
	 * the help text keyed by command name and the MSG_ texts used for results and errors.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(CommandWaiter.class.getPackage().getName() + ".Res"); //$NON-NLS-1$

	/**
	 * Joins the help line of every entry in commandNames, in array order, with the platform line
	 * separator and no trailing separator. For example, three names give "a" + sep + "b" + sep +
	 * "c". ResourceBundle.getString throws MissingResourceException for an absent key, so one
	 * missing entry makes the whole "?" command fail, and that error is caught in execute.
	 */
	private String help() {
		String result = ""; //$NON-NLS-1$

		for (int i = 0; i < this.commandNames.length; i++) {
			if (i > 0)
				result += System.getProperty("line.separator"); //$NON-NLS-1$

			result += messages.getString(this.commandNames[i]);
		}

		return result;
	}

	/**
	 * Validates one switch of the parsed argument map. An absent switch fails only when required
	 * is true. A present switch must carry between min and max values, both inclusive. For
	 * example, "-CLEAR" typed with no values gives an empty list, which passes (0, 0) and fails
	 * (1, 1). Passing Integer.MAX_VALUE as max removes the upper limit.
	 */
	private boolean checkArgs(
			HashMap<String, ArrayList<String>> map,
			String key,
			boolean required,
			int min,
			int max) {
		ArrayList<String> list = map.get(key);

		if (required && list == null)
			return false;

		if (list != null && (list.size() < min || list.size() > max))
			return false;

		return true;
	}

	/**
	 * Returns the first value of a switch, or "" when the switch is absent or has no values, so
	 * callers never get null from here. Values after the first are ignored, which is why the
	 * single-value commands check the count with checkArgs before calling this.
	 */
	private String getFirst(HashMap<String, ArrayList<String>> map, String key) {
		ArrayList<String> list = map.get(key);

		if (list != null && list.size() > 0)
			return list.get(0);
		else
			return ""; //$NON-NLS-1$
	}

	/**
	 * Pivots a single record into a two-column ITEM/VALUE record set, one row per field of the
	 * source, so that a wide record can print vertically. The VARCHAR lengths given here (20 and
	 * 250) only define this temporary set; the printed widths come from the text formats the
	 * caller passes to textOut.
	 */
	private RecordSet dataToRecordSet(Record data) {
		RecordFormat recordFormat = new RecordFormat("VR"); //$NON-NLS-1$

		recordFormat.appendField(new RecordFieldFormat("ITEM", "ITEM", RecordFieldFormat.TYPE_VARCHAR, 20, 0)); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		recordFormat.appendField(new RecordFieldFormat("VALUE", "VALUE", RecordFieldFormat.TYPE_VARCHAR, 250, 0)); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

		RecordSet result = new RecordSet(recordFormat);

		// Fields are walked by index in their format order, so the rows come out in the same order
		// as the source record's columns.
		for (int i = 0; i < data.getFormat().fieldCount(); i++) {
			Record rec = result.append();

			rec.getField("ITEM") //$NON-NLS-1$
					.setString(data.getFormat().getFields().get(i).getName());

			// A null field, or a field whose object form is null, still gets a row with its name,
			// but VALUE is left unset.
			if (!data.getField(i).isNull()) {
				Object obj = data.getField(i).getAsObject();

				if (obj != null)
					rec.getField("VALUE").setString(obj.toString()); //$NON-NLS-1$
			}

			// Each appended record has to be posted to be kept in the result.
			rec.post();
		}

		return result;
	}

	/**
	 * Runs a single command line. It returns true on success with the text to show in
	 * output.value, or false with the reason in message.value. The deprecation suppression covers
	 * the Integer constructor used by PINGSV. The attributes holder is used only by EC; every
	 * other branch ignores it.
	 */
	@SuppressWarnings("deprecation")
	public boolean execute(String commandString, VariantHolder<String> output,
			VariantHolder<HashMap<String, Object>> attributes,
			VariantHolder<String> message) {
		// Starts as true because LIST and some other branches never assign it. Branches that call
		// the console service overwrite it with that call's result.
		boolean success = true;

		try {
			// Tabs count as separators. The appended space guarantees indexOf finds a blank, so
			// the command word always ends at the first space. For example, "kill\t12 13" becomes
			// "kill 12 13 ", giving command "KILL" and argString "12 13".
			commandString = commandString.replace('\t', ' ') + ' ';

			String command;
			String argString;

			int position = commandString.indexOf(' ');

			if (position >= 0) {
				// Only the command word is upper-cased here; argString keeps the user's case, and
				// so do the switch values parsed later.
				command = commandString.substring(0, position).toUpperCase();
				argString = commandString.substring(position + 1).trim();
			} else {
				command = commandString.toUpperCase();
				argString = ""; //$NON-NLS-1$
			}

			// The console service is looked up on every call rather than cached in a field. A null
			// commandString, or any failure in this lookup, lands in the Throwable handler below.
			ConsoleHome waiter = (ConsoleHome) WaiterFactory
					.getWaiter(ConsoleHome.class);
			// Only the ECHO branch fills this holder.
			VariantHolder<String> echo = new VariantHolder<String>();

			// An external command is a sub-command word followed by free text. An empty argument
			// is rejected with the same invalid-command message the switch-based commands use.
			if (command.equals(CMD_EXTERNAL_COMMAND)) {
				if (argString.length() == 0)
					throw new Exception(MessageFormat.format(
							messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
							messages.getString(command)));

				// TokenParser supplies the first token. Its end index marks where the tail starts,
				// so the tail keeps whatever spacing and quoting it had, apart from the trim.
				TokenParser parser = new TokenParser(argString);
				String sub;
				String tail;

				if (parser.find()) {
					sub = parser.get().toUpperCase();
					position = parser.getEndIndex();

					// When the token runs to the end of argString there is no tail, so null rather
					// than "" is passed to mean that no text followed.
					if (position < argString.length())
						tail = argString.substring(position).trim();
					else
						tail = null;
				} else {
					// If no token could be found, the whole argument text is used as the
					// sub-command, and it is not upper-cased in this case.
					sub = argString;
					tail = null;
				}

				// A failed external command is not reported as a failure here. Its message is
				// copied into output and execute still returns true unless an exception occurred.
				if (!waiter.externalCommand(sub, tail, output, attributes,
						message))
					output.value = message.value;
			} else if (command.equals(CMD_SQL)) {
				// The whole argument text, not a parsed map, is the SQL handed to the console
				// service.
				if (argString.length() == 0)
					throw new Exception(MessageFormat.format(
							messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
							messages.getString(command)));

				VariantHolder<RecordSet[]> results = new VariantHolder<RecordSet[]>();
				VariantHolder<Integer[]> rowsAffected = new VariantHolder<Integer[]>();

				// Returns false directly when the query fails. message.value has already been
				// filled by the service, and output is left untouched.
				if (!waiter.sql(argString, results, rowsAffected, message))
					return false;

				StringBuffer sb = new StringBuffer();

				// The two arrays are read in step, and only up to the shorter length. A slot with
				// a record set prints its rows. A slot with none prints the affected-row count
				// instead, so statements that return rows and statements that only update rows can
				// be mixed in one result.
				for (int i = 0; i < Math.min(results.value.length,
						rowsAffected.value.length); i++) {
					if (results.value[i] != null)
						sb.append(results.value[i].textOut());
					else
						sb.append(MessageFormat.format(
								messages.getString("MSG_ROW_AFFECTED"), //$NON-NLS-1$
								rowsAffected.value[i]));
				}

				output.value = sb.toString();
			} else {
				// Every other command is parsed into switches. A word starting with '-' opens a
				// switch, named by the rest of the word and upper-cased. The plain words after it
				// are added to that switch's list. For example, "ADDUSER -u bob -r admin" gives
				// {U:[bob], R:[admin]}.
				HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
				ArrayList<String> subList = null;
				// Cuts the command word off the tab-normalised line by its length. This works
				// because the word was taken from the front of that same line.
				String argList = commandString.substring(command.length()).trim();

				// Leading plain words are filed under the pseudo-switch "@". For example, "KILL 12
				// 13" is rewritten as "-@ 12 13" and parses to {@:[12, 13]}. A line that starts
				// with a switch gets no "@" entry for its leading words.
				if (argList.length() > 0 && argList.charAt(0) != '-')
					argList = "-@ " + argList; //$NON-NLS-1$

				// Consumes one space-delimited word per pass.
				while (argList.length() > 0) {
					position = argList.indexOf(' ');

					// The last word has no following space, so it runs to the end of the string.
					if (position < 0)
						position = argList.length();

					String arg = argList.substring(0, position).trim();

					// Empty words produced by repeated spaces, and a bare "-", are skipped.
					// Neither one opens a switch nor adds a value.
					if (arg.length() != 0 && !arg.equals("-")) //$NON-NLS-1$
					{
						if (arg.charAt(0) == '-') {
							String key = arg.substring(1).toUpperCase();

							// Repeating a switch reuses its existing list. For example, "-@ a -x
							// -@ b" leaves @ holding [a, b], and later values keep going to
							// whichever switch was named last.
							subList = map.get(key);
							if (subList == null)
								subList = new ArrayList<String>();

							map.put(key, subList);
						} else {
							// Without a current switch a plain word is dropped. The "-@ " prefix
							// above means this happens only if nothing usable has opened a switch
							// yet.
							if (subList != null)
								subList.add(arg);
						}
					}

					// Stop once the word just read reached the end of the string; otherwise
					// continue after the space that ended it.
					if (position >= argList.length())
						break;

					argList = argList.substring(position + 1);
				}

				// Needs exactly one -U and one -R value. -P is optional, and when it is missing
				// the password goes to the service as "".
				if (command.equals(CMD_ADD_USER)) {
					HashMap<String, Object> params = new HashMap<String, Object>();

					// All three checks must pass; failing any of them throws, and the handler at
					// the end turns that into a false return.
					if (checkArgs(map, "U", true, 1, 1) //$NON-NLS-1$
							&& checkArgs(map, "P", false, 0, 1) //$NON-NLS-1$
							&& checkArgs(map, "R", true, 1, 1)) //$NON-NLS-1$
					{
						params.put("user", getFirst(map, "U")); //$NON-NLS-1$ //$NON-NLS-2$
						params.put("password", getFirst(map, "P")); //$NON-NLS-1$ //$NON-NLS-2$
						params.put("role", getFirst(map, "R")); //$NON-NLS-1$ //$NON-NLS-2$
					} else
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"),
								messages.getString(command)));

					// The service reports its own failure reason in message. On success, output
					// gets the generic completion text.
					success = waiter.addUser(params, message);

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_CLEAR_CLERK)) {
					// The "@" target is optional for the three CLEAR commands, so with no argument
					// getFirst passes "" to the service.
					if (!checkArgs(map, "@", false, 0, 1)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					success = waiter.clearClerk(getFirst(map, "@"), message);

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				}

				else if (command.equals(CMD_CLEAR_HANDLER)) {
					if (!checkArgs(map, "@", false, 0, 1)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					success = waiter.clearHandler(getFirst(map, "@"), message); //$NON-NLS-1$

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_CLEAR_HOOK)) {
					if (!checkArgs(map, "@", false, 0, 1)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					success = waiter.clearHook(getFirst(map, "@"), message); //$NON-NLS-1$

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_CLEAR_DATA_SOURCE)) {
					// Unlike the other clear commands, clearing a data source needs exactly one
					// positional name.
					if (!checkArgs(map, "@", true, 1, 1)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					success = waiter
							.clearDataSource(getFirst(map, "@"), message); //$NON-NLS-1$

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_LIST)) {
					// Goes straight to the help text and never calls the console service.
					output.value = this.help();
				} else if (command.equals(CMD_LIST_DATA_SOURCE)) {
					VariantHolder<RecordSet> result = new VariantHolder<RecordSet>();

					success = waiter.listDataSource(result, message);

					if (success) {
						output.value = result.value.textOut();
					}
				} else if (command.equals(CMD_LIST_HANDLER)) {
					VariantHolder<RecordSet> result = new VariantHolder<RecordSet>();
					HashMap<String, Object> params = new HashMap<String, Object>();
					// The service name can come from -S or from the leading positional word.
					// getFirst returns "" when -S is absent, so the positional value is used
					// whenever -S is missing or empty. The same fallback appears in LISTRCVR,
					// LISTSDR and WHO.
					String tempValue = getFirst(map, "S"); //$NON-NLS-1$

					params.put("service", (tempValue == null || //$NON-NLS-1$
					tempValue.length() == 0) ? getFirst(map, "@") //$NON-NLS-1$
							: tempValue);
					params.put("user", getFirst(map, "U")); //$NON-NLS-1$ //$NON-NLS-2$

					success = waiter.listHandler(params, result, message);

					if (success) {
						// Each text format names a field of the returned record set and the
						// caption printed above it. For example, QUEUE_TIME is printed as "QUEUE
						// TIME". Only the listed fields appear in the output.
						RecordFieldTextFormat[] formats;
						formats = new RecordFieldTextFormat[6];
						formats[0] = new RecordFieldTextFormat(
								"SERVICE", "SERVICE", 12, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[1] = new RecordFieldTextFormat(
								"HANDLER", "HANDLER", 7, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[2] = new RecordFieldTextFormat(
								"SESSION", "SESSION", 7, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[3] = new RecordFieldTextFormat(
								"USER", "USER", 12, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[4] = new RecordFieldTextFormat(
								"QUEUE_TIME", "QUEUE TIME", 18, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[5] = new RecordFieldTextFormat(
								"START_TIME", "START TIME", 18, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

						output.value = result.value.textOut(formats);
					}
				} else if (command.equals(CMD_LIST_RECEIVER)) {
					VariantHolder<RecordSet> result = new VariantHolder<RecordSet>();
					HashMap<String, Object> params = new HashMap<String, Object>();
					String tempValue = getFirst(map, "S"); //$NON-NLS-1$

					params.put("service", (tempValue == null || //$NON-NLS-1$
					tempValue.length() == 0) ? getFirst(map, "@") //$NON-NLS-1$
							: tempValue);

					success = waiter.listReceiver(params, result, message);

					if (success) {
						output.value = result.value.textOut();
					}
				} else if (command.equals(CMD_LIST_SCHEDULER)) {
					VariantHolder<RecordSet> result = new VariantHolder<RecordSet>();

					success = waiter.listScheduler(result, message);

					if (success) {
						output.value = result.value.textOut();
					}
				} else if (command.equals(CMD_LIST_SENDER)) {
					VariantHolder<RecordSet> result = new VariantHolder<RecordSet>();
					HashMap<String, Object> params = new HashMap<String, Object>();
					String tempValue = getFirst(map, "S"); //$NON-NLS-1$

					params.put("service", (tempValue == null || //$NON-NLS-1$
					tempValue.length() == 0) ? getFirst(map, "@") //$NON-NLS-1$
							: tempValue);

					success = waiter.listSender(params, result, message);

					if (success) {
						output.value = result.value.textOut();
					}
				} else if (command.equals(CMD_LIST_SERVICE)) {
					VariantHolder<RecordSet> result = new VariantHolder<RecordSet>();

					success = waiter.listService(result, message);

					if (success) {
						RecordFieldTextFormat[] formats;
						formats = new RecordFieldTextFormat[8];
						formats[0] = new RecordFieldTextFormat(
								"NAME", "NAME", 12, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[1] = new RecordFieldTextFormat(
								"LIC_ID", "LIC_ID", 8, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[2] = new RecordFieldTextFormat(
								"COMPANY", "COMPANY", 19, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[3] = new RecordFieldTextFormat(
								"SESSIONS", "SESSIONS", 8, 1); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[4] = new RecordFieldTextFormat(
								"A_HDLRS", "A_HDLRS", 7, 1); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[5] = new RecordFieldTextFormat(
								"Q_HDLRS", "Q_HDLRS", 7, 1); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[6] = new RecordFieldTextFormat(
								"A_CLKS", "A_CLKS", 6, 1); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[7] = new RecordFieldTextFormat(
								"Q_CLKS", "Q_CLKS", 6, 1); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

						output.value = result.value.textOut(formats);
					}
				} else if (command.equals(CMD_LIST_USER)) {
					VariantHolder<RecordSet> result = new VariantHolder<RecordSet>();

					success = waiter.listUser(result, message);

					if (success) {
						RecordFieldTextFormat[] formats;
						formats = new RecordFieldTextFormat[2];
						formats[0] = new RecordFieldTextFormat(
								"NAME", "NAME", 15, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[1] = new RecordFieldTextFormat(
								"ROLE", "ROLE", 10, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

						output.value = result.value.textOut(formats);
					}

				} else if (command.equals(CMD_CLOSE_SCHEDULER)) {
					if (!checkArgs(map, "@", true, 1, 1)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					success = waiter.closeScheduler(getFirst(map, "@"), message); //$NON-NLS-1$

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_CLOSE_SERVICE)) {
					if (!checkArgs(map, "@", true, 1, 1)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					success = waiter.closeService(getFirst(map, "@"), message); //$NON-NLS-1$

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_DATA_SOURCE_NOW)) {
					VariantHolder<String> result = new VariantHolder<String>();

					success = waiter.dataSourceNow(result, message);

					if (success) {
						output.value = result.value;
					}
				} else if (command.equals(CMD_ECHO)) {
					// ECHO passes the raw argument text, not the parsed map. It copies the echoed
					// text to output even when the service reports failure.
					success = waiter.echo(argString, echo, message);
					output.value = echo.value;
				} else if (command.equals(CMD_GC)) {
					success = waiter.gc(message);

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_HANDLER_INFORMATION)) {
					if (!checkArgs(map, "@", true, 1, 1)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					String handler = getFirst(map, "@"); //$NON-NLS-1$
					VariantHolder<RecordSet> result = new VariantHolder<RecordSet>();

					success = waiter.handlerInformation(handler, result, message);

					if (success) {
						// An empty result means the handler id matched nothing. That is turned
						// into an unknown-handler failure naming the id, instead of printing an
						// empty table.
						if (result.value.recordCount() > 0) {
							RecordFieldTextFormat[] formats;
							formats = new RecordFieldTextFormat[2];
							formats[0] = new RecordFieldTextFormat(
									"ITEM", "ITEM", 20, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
							formats[1] = new RecordFieldTextFormat(
									"VALUE", "VALUE", 50, 1); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

							// Only the first matching record is shown, pivoted into ITEM/VALUE
							// rows.
							output.value = dataToRecordSet(result.value.getRecord(0)).textOut(
									formats);
						} else {
							message.value = MessageFormat.format(
									messages.getString("MSG_UNKNOWN_HANDLER"), //$NON-NLS-1$
									handler);
							success = false;
						}
					}
				} else if (command.equals(CMD_HANDLER_LOAD)) {
					if (!checkArgs(map, "@", true, 1, 1)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					String handler = getFirst(map, "@"); //$NON-NLS-1$
					VariantHolder<Double> result = new VariantHolder<Double>();

					success = waiter.handlerLoad(handler, result, message);

					if (success) {
						// Up to four fraction digits are shown, with no trailing zeros and no
						// forced decimal point, so 2.0 prints as "2" and 0.25 as "0.25".
						output.value = new DecimalFormat("###.####").format(result.value); //$NON-NLS-1$
					}
				} else if (command.equals(CMD_KILL)) {
					// KILL, KILLHDLR, TRACE and UNTRACE accept any positive number of positional
					// ids and pass all of them as one array. The required check guarantees the "@"
					// list exists before map.get is used.
					if (!checkArgs(map, "@", true, 1, Integer.MAX_VALUE)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					success = waiter.kill(map.get("@").toArray(new String[0]), message); //$NON-NLS-1$

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_KILL_HANDLER)) {
					if (!checkArgs(map, "@", true, 1, Integer.MAX_VALUE)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					success = waiter.killHandler(map.get("@").toArray(new String[0]), message); //$NON-NLS-1$

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_NOW)) {
					VariantHolder<Date> result = new VariantHolder<Date>();

					success = waiter.now(result, message);

					if (success) {
						// The date is formatted with the default locale's date-time style.
						output.value = SimpleDateFormat.getDateTimeInstance()
								.format(result.value);
					}
				} else if (command.equals(CMD_PAUSE_SERVICE)) {
					// PAUSESV needs one service name. It also takes a -CLEAR flag that must carry
					// no values; the flag's presence alone turns the clear option on.
					if (checkArgs(map, "@", true, 1, 1) //$NON-NLS-1$
							&& checkArgs(map, "CLEAR", false, 0, 0)) //$NON-NLS-1$
					{
						success = waiter.pauseService(getFirst(map, "@"), //$NON-NLS-1$
								map.get("CLEAR") != null, message); //$NON-NLS-1$
					} else
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_PING_SERVICE)) {
					if (!checkArgs(map, "@", true, 1, 1)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					String service = getFirst(map, "@"); //$NON-NLS-1$
					VariantHolder<Integer> result = new VariantHolder<Integer>();

					success = waiter.pingService(service, result, message);

					if (success) {
						// A null round-trip result is printed as Integer.MAX_VALUE (2147483647)
						// rather than as an empty value.
						output.value = result.value == null ? new Integer(
								Integer.MAX_VALUE).toString() : result.value
								.toString();
					}
				} else if (command.equals(CMD_QUIT)) {
					// A fresh attributes holder is passed, so whatever the service puts in it is
					// discarded.
					success = waiter.quit(new VariantHolder<HashMap<String, Object>>(), message);
					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_REMOVE_USER)) {
					if (!checkArgs(map, "@", true, 1, 1)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					success = waiter.removeUser(getFirst(map, "@"), message); //$NON-NLS-1$

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_RESET_DATA_SOURCE)) {
					if (!checkArgs(map, "@", true, 1, 1)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					success = waiter.resetDataSource(getFirst(map, "@"), //$NON-NLS-1$
							message);

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_RESUME_SERVICE)) {
					if (!checkArgs(map, "@", true, 1, 1)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					success = waiter.resumeService(getFirst(map, "@"), //$NON-NLS-1$
							message);

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_SERVER_INFORMATION)) {
					VariantHolder<RecordSet> result = new VariantHolder<RecordSet>();

					success = waiter.serverInformation(result, message);

					if (success) {
						RecordFieldTextFormat[] formats;
						formats = new RecordFieldTextFormat[2];
						formats[0] = new RecordFieldTextFormat(
								"ITEM", "ITEM", 20, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[1] = new RecordFieldTextFormat(
								"VALUE", "VALUE", 30, 1); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

						output.value = dataToRecordSet(result.value.getRecord(0)).textOut(
								formats);
					}
				} else if (command.equals(CMD_SERVICE_INFORMATION)) {
					if (!checkArgs(map, "@", true, 1, 1)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					String service = getFirst(map, "@"); //$NON-NLS-1$
					VariantHolder<RecordSet> result = new VariantHolder<RecordSet>();

					// There is no per-service query here. The full service list is fetched and the
					// named row is found in it.
					success = waiter.listService(result, message);

					if (success) {
						// A negative index means no row's NAME matched the given service; that
						// becomes an unknown-service failure naming the service.
						int index = result.value.locate(0, "NAME", service, 0); //$NON-NLS-1$

						if (index >= 0) {
							RecordFieldTextFormat[] formats;
							formats = new RecordFieldTextFormat[2];
							formats[0] = new RecordFieldTextFormat(
									"ITEM", "ITEM", 20, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
							formats[1] = new RecordFieldTextFormat(
									"VALUE", "VALUE", 30, 1); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

							// The matching row is printed as ITEM/VALUE pairs, using the same
							// pivot as server and handler information.
							output.value = dataToRecordSet(result.value.getRecord(index))
									.textOut(formats);
						} else {
							message.value = MessageFormat.format(
									messages.getString("MSG_UNKNOWN_SERVICE"), //$NON-NLS-1$
									service);
							success = false;
						}
					}
				} else if (command.equals(CMD_SESSION_INFORMATION)) {
					if (!checkArgs(map, "@", true, 1, 1)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					String session = getFirst(map, "@"); //$NON-NLS-1$
					VariantHolder<RecordSet> result = new VariantHolder<RecordSet>();

					success = waiter.sessionInformation(session, result, message);

					if (success) {
						if (result.value.recordCount() > 0) {
							RecordFieldTextFormat[] formats;
							formats = new RecordFieldTextFormat[2];
							formats[0] = new RecordFieldTextFormat(
									"ITEM", "ITEM", 20, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
							formats[1] = new RecordFieldTextFormat(
									"VALUE", "VALUE", 50, 1); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

							output.value = dataToRecordSet(result.value.getRecord(0)).textOut(
									formats);
						} else {
							message.value = MessageFormat.format(
									messages.getString("MSG_UNKNOWN_SESSION"), //$NON-NLS-1$
									session);
							success = false;
						}
					}
				} else if (command.equals(CMD_SET_DATA_SOURCE)) {
					// SETDS passes the raw argument text to the service without switch parsing or
					// validation.
					success = waiter.setDataSource(argString, message);

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_SHUT_DOWN)) {
					// Only the presence of -NOWAIT matters; any values after it are ignored.
					success = waiter.shutdown(map.get("NOWAIT") != null, message); //$NON-NLS-1$

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_SIGN_IN)) {
					// SIGNIN does no argument validation. A missing -U or -P is sent as "".
					String user = getFirst(map, "U"); //$NON-NLS-1$
					String password = getFirst(map, "P"); //$NON-NLS-1$
					// Sign-in goes to the registry service, not the console service. The machine's
					// id and gene string from MachineInformation are sent along with the
					// credentials.
					RegistryHome registry = (RegistryHome) WaiterFactory
							.getWaiter(RegistryHome.class);
					HashMap<String, Object> params = new HashMap<String, Object>();

					params.put("machineId", MachineInformation.getInstance() //$NON-NLS-1$
							.getId());
					params.put("machineString", MachineInformation.getInstance() //$NON-NLS-1$
							.getGene());
					params.put("user", user); //$NON-NLS-1$
					params.put("password", password); //$NON-NLS-1$

					success = registry.signIn(params, new VariantHolder<HashMap<String, Object>>(),
							message);
					if (success)
						output.value = messages.getString("MSG_SIGNED_IN"); //$NON-NLS-1$
				} else if (command.equals(CMD_START_SCHEDULER)) {
					if (!checkArgs(map, "@", true, 1, 1)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					success = waiter.startScheduler(getFirst(map, "@"), //$NON-NLS-1$
							message);

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_START_SERVICE)) {
					if (!checkArgs(map, "@", true, 1, 1)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					success = waiter.startService(getFirst(map, "@"), //$NON-NLS-1$
							message);

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_TRACE)) {
					if (!checkArgs(map, "@", true, 1, Integer.MAX_VALUE)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					success = waiter.trace(map.get("@").toArray(new String[0]), message); //$NON-NLS-1$

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_UNTRACE)) {
					if (!checkArgs(map, "@", true, 1, Integer.MAX_VALUE)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					success = waiter.untrace(map.get("@").toArray(new String[0]), message); //$NON-NLS-1$

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_TRACE_SERVICE)) {
					if (!checkArgs(map, "@", true, 1, 1)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					success = waiter.traceService(getFirst(map, "@"), //$NON-NLS-1$
							message);

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_UNTRACE_SERVICE)) {
					if (!checkArgs(map, "@", true, 1, 1)) //$NON-NLS-1$
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_COMMAND"), //$NON-NLS-1$
								messages.getString(command)));

					success = waiter.untraceService(getFirst(map, "@"), //$NON-NLS-1$
							message);

					if (success)
						output.value = messages.getString("MSG_COMMAND_COMPLETED"); //$NON-NLS-1$
				} else if (command.equals(CMD_WHO)
						|| command.equals(CMD_WHO_AM_I)) {
					VariantHolder<RecordSet> result = new VariantHolder<RecordSet>();

					// WHO can filter by service, user (-U), status (-T) and the -FS and -FR
					// scopes. Absent filters are sent as "". WHOAMI takes no arguments.
					if (command.equals(CMD_WHO)) {
						HashMap<String, Object> params = new HashMap<String, Object>();
						String tempValue = getFirst(map, "S"); //$NON-NLS-1$

						params.put("service", (tempValue == null || //$NON-NLS-1$
						tempValue.length() == 0) ? getFirst(map, "@") //$NON-NLS-1$
								: tempValue);
						params.put("user", getFirst(map, "U")); //$NON-NLS-1$ //$NON-NLS-2$
						params.put("status", getFirst(map, "T")); //$NON-NLS-1$ //$NON-NLS-2$
						params.put("frameSentScope", getFirst(map, "FS")); //$NON-NLS-1$ //$NON-NLS-2$
						params.put("frameReceivedScope", getFirst(map, "FR")); //$NON-NLS-1$ //$NON-NLS-2$

						success = waiter.who(params, result, message);
					} else {
						success = waiter.whoami(result, message);
					}

					// WHO and WHOAMI share one column layout, so both service methods must return
					// sets with these field names.
					if (success) {
						RecordFieldTextFormat[] formats;
						formats = new RecordFieldTextFormat[6];
						formats[0] = new RecordFieldTextFormat(
								"SERVICE", "SERVICE", 12, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[1] = new RecordFieldTextFormat(
								"SESSION", "SESSION", 8, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[2] = new RecordFieldTextFormat("USER", "USER", 13, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[3] = new RecordFieldTextFormat("STATUS", "STATUS", 7, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[4] = new RecordFieldTextFormat(
								"IP_ADDR", "IP ADDRESS", 15, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						formats[5] = new RecordFieldTextFormat(
								"WHEN_CONNECTED", "WHEN CONNECTED", 19, 0); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

						output.value = result.value.textOut(formats);
					}
				} else {
					// Any command word not matched above ends up here. The handler then returns
					// false with the unknown-command text.
					throw new Exception(MessageFormat.format(
							messages.getString("MSG_UNKNOWN_COMMAND"), //$NON-NLS-1$
							command));
				}
			}
		} catch (Throwable t) {
			// Catches everything, including the validation exceptions thrown above and runtime
			// errors from the services. ExceptionFormat writes the error text into message, so
			// callers only ever see a boolean result.
			success = false;
			ExceptionFormat.format(t, message);
		}
		// True only when no exception occurred and the branch either set no flag or got success
		// from its service call. EC is the exception: it returns true even when the external
		// command itself failed.
		return success;
	}
}

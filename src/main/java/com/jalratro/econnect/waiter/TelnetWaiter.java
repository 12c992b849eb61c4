package com.jalratro.econnect.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.homeintf.CommandHome;
import com.jalratro.econnect.homeintf.RegistryHome;
import com.jalratro.econnect.homeintf.TelnetHome;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.telnet.TelnetSocketService;
import com.jalratro.econnect.util.MachineInformation;
import com.jalratro.econnect.util.StringUtilities;

import java.util.HashMap;
import java.util.ResourceBundle;

public class TelnetWaiter implements TelnetHome {

  /**
   * Creates a new instance of TelnetWaiter
   */
  public TelnetWaiter() {
  }

  @Override
  public String execute(int eventId, String data) {
    String param = WaiterFactory.getSession().getOwner()
        .getParameters().getProperty(TelnetSocketService.PM_MANDATORY_SIGN_IN);
    boolean mandatory_sign_in = param != null && param.equalsIgnoreCase("T");
    // Without mandatory sign-in the state is -1, so none of the sign-in branches apply.
    Integer topic = mandatory_sign_in
        ? (Integer) WaiterFactory.getSession().getContext()
            .getTopic(signInProgressTopic, 0)
        : new Integer(-1);
    int sign_in_progress = topic != null ? topic.intValue() : awaitingUserState;
    String command_prompt = WaiterFactory.getSession()
        .getOwner().getParameters().getProperty(TelnetSocketService.PM_COMMAND_PROMPT);

    switch (eventId) {
      case LINE_ENTERED:
        String reply = "";
        VariantHolder output = new VariantHolder();
        VariantHolder attributes = new VariantHolder();
        VariantHolder message = new VariantHolder();
        if (mandatory_sign_in
            && sign_in_progress != signedInState) {
          if (sign_in_progress == awaitingUserState) {
            if (data != null
                && data.length() > 0) {
              sign_in_progress = awaitingPasswordState;
              WaiterFactory.getSession().getContext()
                  .registerTopic(
                      signInUserTopic,
                      data, 0);
            }
          } else {
            String user = (String) WaiterFactory.getSession()
                .getContext().getTopic(signInUserTopic);
            String pass = data != null ? data : "";
            String result = "";
            try {
              // The user and password go to the registry as they are, as SIGNIN sends them.
              HashMap<String, Object> params = new HashMap<String, Object>();
              params.put("machineId", MachineInformation.getInstance().getId());
              params.put("machineString", MachineInformation.getInstance().getGene());
              params.put("user", user);
              params.put("password", pass);
              if (!((RegistryHome) WaiterFactory.getWaiter(
                  RegistryHome.class)).signIn(params,
                  new VariantHolder<HashMap<String, Object>>(), message)) {
                throw new Exception((String) message.value);
              }
              sign_in_progress = signedInState;
              result = ResourceBundle.getBundle("com.jalratro.econnect.waiter.Res")
                  .getString("MSG_SIGNED_IN");
            } catch (Exception e) {
              WaiterFactory.getSession().getContext()
                  .deregisterTopic(signInUserTopic, 0);
              sign_in_progress = awaitingUserState;
              result = (String) message.value;
            }

            if (result == null) {
              result = "";
            }
            reply += result + "\r\n";
          }
          WaiterFactory.getSession().getContext()
              .registerTopic(
                  signInProgressTopic, Integer.valueOf(sign_in_progress), 0);
        } else {
          if (data != null
              && data.length() > 0) {
            String result = "";
            try {
              if (((CommandHome) WaiterFactory.getWaiter(
                  CommandHome.class)).execute(
                  data, output, attributes, message)) {
                result = (String) output.value;
              } else {
                result = (String) message.value;
              }
            } catch (Exception e) {
              result = e.getMessage();
            }

            if (result == null) {
              result = "";
            }
            reply += result + "\r\n";
          }
        }
        if (mandatory_sign_in
            && sign_in_progress == awaitingUserState) {
          String user_prompt = WaiterFactory.getSession()
              .getOwner().getParameters().getProperty(TelnetSocketService.PM_USER_PROMPT);
          if (user_prompt != null
              && user_prompt.length() > 0) {
            reply += user_prompt;
          }
        } else if (mandatory_sign_in
            && sign_in_progress == awaitingPasswordState) {
          String password_prompt = WaiterFactory.
              getSession().getOwner().getParameters()
              .getProperty(TelnetSocketService.PM_PASSWORD_PROMPT);
          if (password_prompt != null
              && password_prompt.length() > 0) {
            reply += password_prompt;
          }
        } else {
          if (command_prompt != null
              && command_prompt.length() > 0) {
            reply += command_prompt;
          }
        }
        return reply;

      case CHARACTERS_TYPED:
        // While the password is typed, erase the echoed characters.
        if (sign_in_progress == awaitingPasswordState) {
          String erase = StringUtilities.stringOfChar('\u0008', data.length());
          erase += StringUtilities.stringOfChar(' ', data.length());
          erase += StringUtilities.stringOfChar('\u0008', data.length());
          return erase;
        } else {
          return null;
        }

      case ERASED:
        char lastChar = '\u0000';
        if (sign_in_progress == awaitingPasswordState) {
          String password_prompt = WaiterFactory.getSession()
              .getOwner().getParameters().getProperty(
                  TelnetSocketService.PM_PASSWORD_PROMPT);
          if (password_prompt != null
              && password_prompt.length() > 0) {
            lastChar = password_prompt.charAt(password_prompt.length() - 1);
          }
        } else {
          if (data != null
              && data.equals("0")) {
            if (command_prompt != null
                && command_prompt.length() > 0) {
              lastChar = command_prompt.charAt(command_prompt.length() - 1);
            }
          }
        }
        if (lastChar == '\u0000') {
          return " \u0008";
        } else {
          return Character.toString(lastChar);
        }

      default:
        break;
    }

    return null;
  }
  private final String signInProgressTopic = "TOPIC_SIGN_IN_PROGRESS";
  private final String signInUserTopic = "TOPIC_SIGN_IN_USER";
  private final int signedInState = 0;
  private final int awaitingUserState = 1;
  private final int awaitingPasswordState = 2;
}

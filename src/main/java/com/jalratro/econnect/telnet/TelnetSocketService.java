/*
 * Sets up a socket service for plain text telnet sessions from its named parameters. It turns off
 * the handshake, clears the object parser type, and has its sender and receiver build TelnetWriter
 * and TelnetReader frame handlers. The greeting is built once in the constructor, and
 * buildGreeting returns it unchanged.
 */
package com.jalratro.econnect.telnet;

import com.jalratro.econnect.server.SocketService;
import com.jalratro.econnect.session.MeetingContainable;
import com.jalratro.econnect.session.SessionReceivable;
import com.jalratro.econnect.session.SessionSendable;

public class TelnetSocketService extends SocketService {

	public static final String PM_GREETING = "greeting";
	public static final String PM_COMMAND_PROMPT = "command_prompt";
	public static final String PM_MANDATORY_SIGN_IN = "mandatory_sign_in";
	public static final String PM_USER_PROMPT = "user_prompt";
	public static final String PM_PASSWORD_PROMPT = "password_prompt";
	
	private byte[] greetingBytes = null;
	
	public TelnetSocketService(MeetingContainable container, String serviceName,
			boolean isDaemon) throws Exception {
		super(container, serviceName, isDaemon);
		this.handshakeRequired = false;
		this.objectParserType = null;
		String greeting = this.getParameters().getProperty(PM_GREETING);
		String commandPrompt = this.getParameters().getProperty(PM_COMMAND_PROMPT);
		String mandatorySignin = this.getParameters().getProperty(PM_MANDATORY_SIGN_IN);
		String userPrompt = this.getParameters().getProperty(PM_USER_PROMPT);
		// A greeting is prepared only when greeting or command_prompt is non-empty; otherwise
		// greetingBytes stays null and greetingRequired keeps its inherited value.
		if((greeting != null && greeting.length() > 0) ||
				(commandPrompt != null && commandPrompt.length() > 0)) {
			this.greetingRequired = true;
			// The greeting is followed by CRLF, then the user prompt if mandatory_sign_in is T in
			// either case, or else the command prompt; greeting "Welcome" with prompt "> " gives
			// "Welcome\r\n> ". The bytes use the platform default charset.
			this.greetingBytes = (new StringBuilder(greeting != null && greeting.length() > 0 ? greeting + "\r\n" : "")
					.append((mandatorySignin != null && mandatorySignin.equalsIgnoreCase("T")) ? 
							(userPrompt != null ? userPrompt : "") : (commandPrompt != null ? commandPrompt : ""))
					).toString().getBytes();			
		}
	}
	
	@Override
	protected SessionSendable createSender(int bufferSize) {
		return new TelnetSocketSender(bufferSize);
	}

	@Override
	protected SessionReceivable createReceiver(int bufferSize) {
		return new TelnetSocketReceiver(bufferSize);
	}

	@Override
	protected byte[] buildGreeting() {
		return greetingBytes;
	}
	
}

/*
 * Turns a reply frame into reflective calls on registered hook objects. A reply of error type
 * becomes a RemoteException built from its bytes. Any other reply is deserialized, using the job
 * container's parser type, into rows of hook id, method name, parameter types and arguments. Each
 * row invokes its method on the hook stored under its id. Failures are registered with the
 * container as orphan exceptions rather than thrown.
 */
package com.jalratro.econnect.rmi;

import com.jalratro.econnect.session.JobContainable;
import com.jalratro.econnect.session.MessageFrame;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.SessionHookable;
import com.jalratro.econnect.util.ObjectDeserializer;
import com.jalratro.econnect.util.ObjectParserFactory;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class RMIHookProcessor implements SessionHookable {
	
	/**
	 * The caller's table is kept by reference, so later changes to it are seen here.
	 */
	private Hashtable<Integer,Object> hooks;

	public RMIHookProcessor(Hashtable<Integer, Object> hooks) {
		super();
		this.hooks = hooks;
	}
	@Override
	public void process(JobContainable jobContainable,
			MessageFrame requestFrame, MessageFrame replyFrame) {
		if(MessageFrame.TYPE_ERROR.equals(replyFrame.type)){
			jobContainable.registerOrphanException(new RemoteException(new String(replyFrame.data)));
			return;
		}
		ObjectDeserializer d = null;
		try{
			d = ObjectParserFactory.getDeserializer(jobContainable.getObjectParserType());
			d.prepare(replyFrame.data);
			// Empty data skips reading, so a reply with no payload invokes nothing.
			if(replyFrame.data.length > 0){
			// each entry: hook id, method name, parameter types, arguments
			Object[][] data = (Object[][])d.readObject();
			for(int i=0;i<data.length;i++){
				int id = (Integer)data[i][0];
				String method = (String)data[i][1];
				Class[] parameterTypes = (Class[])data[i][2];
				Object[] params = (Object[])data[i][3];
				// Rows whose id has no registered hook are skipped silently.
				if(this.hooks.containsKey(id)){
					Method m = this.hooks.get(id).getClass().getMethod(method, parameterTypes);
					if(!m.isAccessible())
						m.setAccessible(true);
					m.invoke(this.hooks.get(id), params);
				}
			}
			}
			d.close();
		}catch(Throwable e){
			// Close errors are ignored so the first failure is the one registered.
			try{if(null != d)d.close();}catch(Throwable t){}
			jobContainable.registerOrphanException(e);
		}
		
	}
	
}

/*
 * Echoes a raw request's data back as a raw respond frame with the same frame id. When the class
 * loads, it reads the key "class" from a RawProcessor.def resource once. A class named there
 * replaces the default type returned by getProcessor, so it must extend RawProcessor and be
 * instantiable with no arguments.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RawProcessor implements SessionHandleable {
	 
	   private static Class<?> processorClass;
	   
	   private static final String DEFINITION_RESOURCE =
	      RawProcessor.class.getSimpleName() + ".def";

	   static {
	      InputStream stream = ResourceLocater.loadStream(DEFINITION_RESOURCE);
	      if (stream != null) {
	         Properties defaults = new Properties();
	         try {
	            defaults.load(stream);
	            String value = defaults.getProperty("class");
	            if (value != null && value.length() > 0) {
	               processorClass = Class.forName(value);
	            }
	         } catch (Throwable t) {
	            System.out.println(ExceptionFormat.format(t));
	         }
	         try {
	            stream.close();
	         } catch (IOException ioe) {
	         }
	      }
	   }

	   public static RawProcessor getProcessor() throws Exception {
	      if (processorClass == null) {
	         return new RawProcessor();
	      } else {
	         // A configured class that is not a RawProcessor fails this cast with
	         // ClassCastException.
	         return (RawProcessor) processorClass.newInstance();
	      }
	   }

	   public MessageFrame process(JobContainable session,
	                               MessageFrame frame,
	                               ProcessListener listener) {
	      if (listener != null) {
	         // Raw data is not parsed, so "*" is reported as the action.
	         listener.requestParsed("*", null);
	      }

	      return new MessageFrame(frame.id, MessageFrame.TYPE_RESPOND, MessageFrame.PROTOCOL_RAW,
	                              frame.data);
	   }
}

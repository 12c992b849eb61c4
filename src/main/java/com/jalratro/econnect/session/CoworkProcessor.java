/*
 * Handles cowork frames, which move a parked request from a session on one server to a session on
 * another in two steps. A SUBMIT token makes the receiving side ask the source service for the
 * frame, through a link obtained from its owner, using a FETCH_SOURCE_FRAME token. The source side
 * looks up the named session, takes the frame back with deregisterCowork and answers with a
 * serialized bundle of session settings, level-1 topics and the marshalled frame. The receiver
 * copies those settings into its own Session, rewrites the incoming frame into the source frame
 * and hands it to the processor for that frame's protocol. Any failure on either side becomes a
 * TYPE_ERROR frame.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.LocaleUtilities;
import com.jalratro.econnect.util.ObjectDeserializer;
import com.jalratro.econnect.util.ObjectParserFactory;
import com.jalratro.econnect.util.ObjectSerializer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * <p>CoworkProcessor 是协作报文处理器。</p>
 *
 * 
 */
public class CoworkProcessor implements SessionHandleable {
    /**
     * Resource bundle.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(CoworkProcessor.class.getPackage().getName() + ".Res");
    
    public MessageFrame process(JobContainable containable, MessageFrame frame) {
        try {
            CoworkToken token = new CoworkToken();
            token.unmarshal(frame.data);
            
            if (token.action == CoworkToken.ACTION_SUBMIT) {
                // The link is addressed as service@server: sourceService "svc" and sourceServer
                // "s1" give "svc@s1".
                String entrance = token.sourceService + '@' + token.sourceServer;
                
                JobContainable client = containable.getOwner().getLink(entrance, null);
                
                // Request the source frame with a fetch token
                token.action = CoworkToken.ACTION_FETCH_SOURCE_FRAME;
                // The same token goes back with only its action changed, so the source side
                // receives the session id, frame id and key code unchanged.
                byte[] response = client.request(MessageFrame.PROTOCOL_COWORK, token.marshal());
                    
                ObjectDeserializer deserializer = ObjectParserFactory.getDeserializer(ObjectParserFactory.UNIVERSAL);
                deserializer.prepare(response);
                
                Session session = (Session)containable;
                
                boolean sourceFrameLoaded = false;
                
                // The reply starts with an array of flags, followed by one object per flag in the
                // same order.
                String [] flags = (String [])deserializer.readObject();
                
                for (int i = 0; i < flags.length; i++) {
                    String flag = flags[i];
                    // An object is read for every flag, known or not, so the stream stays aligned
                    // with the flag list.
                    Object element = deserializer.readObject();
                    
                    if (flag.equals("session_basic")) {
                        HashMap map = (HashMap)element;
                        
                        session.user 
                            = (String)map.get("user");
                        session.locale 
                            = LocaleUtilities.getLocale((String)map.get("locale"));
                        session.objectParserType 
                            = (String)map.get("object_parser_type");
                    } else if (flag.equals("session_topics")) {
                        // Topics at levels 2 and 1 are cleared before the source's topics are
                        // registered at level 1, so none of this session's own topics at those
                        // levels survive.
                        session.getContext().clear(2);
                        session.getContext().clear(1);
                        
                        HashMap map = (HashMap)element;
                        
                        for (Iterator iterator = map.keySet().iterator(); iterator.hasNext(); ) {
                            String topicName = (String)iterator.next();
                            
                            session.getContext().registerTopic(
                                topicName, 
                                map.get(topicName), 
                                1);
                        }
                    } else if (flag.equals("source_frame")) {
                        MessageFrame sourceFrame = new MessageFrame();
                        byte[] bytes = (byte[])element;
                        
                        sourceFrame.unmarshal(bytes);
                        
                        // The incoming frame is rewritten in place but keeps its own id.
                        frame.type = MessageFrame.TYPE_REDIRECT;
                        frame.protocol = sourceFrame.protocol;
                        frame.data = sourceFrame.data;
                        
                        bytes = null;
                        
                        sourceFrameLoaded = true;
                    }
                }
                
                // Session settings alone are not enough; without a source frame there is nothing
                // to run.
                if (!sourceFrameLoaded) {
                    throw new Exception(
                        bundle.getString("MSG_COMMUNICATON_ERROR"));
                }
                
                // Dispatches on the protocol restored from the source frame, not on the cowork
                // protocol.
                SessionHandleable processor = ProcessorFactory.getProcessor(frame.protocol);

                return processor.process(containable, frame);
            } else if (token.action == CoworkToken.ACTION_FETCH_SOURCE_FRAME) {
                // The source session is found by id among the owner's sessions. deregisterCowork
                // must then return a frame for this token; otherwise the token is reported as
                // invalid.
                Session session = (Session)containable.getOwner().getSessions().get(token.sourceSessionId);
                MessageFrame sourceFrame = null;

                if (session != null 
                        && (sourceFrame = session.deregisterCowork(token)) != null) {
                    HashMap sessionMap = new HashMap();
                    
                    sessionMap.put("user", session.user);
                    // Locale is sent only when set, so the receiver then reads null for it.
                    if (session.locale != null) {
                        sessionMap.put("locale", session.locale.toString());
                    }
                    sessionMap.put("object_parser_type", session.getObjectParserType());
                    
                    HashMap topicMap = new HashMap();
                    
                    // Only level-1 topics are sent, matching the level at which the receiver
                    // registers them.
                    String [] topicNames = session.getContext().getTopicNames(1);
                    for (int i = 0; i < topicNames.length; i++) {
                        String topicName = topicNames[i];
                        topicMap.put(
                            topicName, 
                            session.getContext().getTopic(topicName));
                    }
                    
                    ObjectSerializer serializer = ObjectParserFactory.getSerializer(ObjectParserFactory.UNIVERSAL);
                    serializer.open();
                    // The order of writes must match the reading loop on the submit side: the flag
                    // array first, then one object per flag in flag order.
                    serializer.writeObject(new String [] {
                        "session_basic", 
                        "session_topics", 
                        "source_frame" });
                    serializer.writeObject(sessionMap);
                    serializer.writeObject(topicMap);
                    serializer.writeObject(sourceFrame.marshal());
                    byte[] payload = serializer.export();
                    serializer.close();
                    serializer = null;
                    
                    sessionMap = null;
                    topicMap = null;
                    sourceFrame = null;
                    
                    // The serialized bundle is returned as raw data under the request's id.
                    return new MessageFrame(frame.id, MessageFrame.TYPE_RESPOND, MessageFrame.PROTOCOL_RAW, payload);
                } else {
                    throw new Exception(
                        bundle.getString("MSG_INVALID_COWORK_TOKEN"));
                }
            } else {
                throw new Exception(
                    bundle.getString("MSG_COMMUNICATON_ERROR"));
            }
        } catch (Throwable throwable) {
            // Every failure, including a class cast on an unexpected reply, ends here as an error
            // frame rather than escaping to the caller.
            return new MessageFrame(
                frame.id, 
                MessageFrame.TYPE_ERROR,
                MessageFrame.PROTOCOL_RAW,
                ExceptionFormat.format(throwable).getBytes());
        }
    }
}

/*
 * Reassembles frames from byte chunks that may be split at any point. The wire form is a decimal
 * length in angle brackets, such as "<12>", followed by that many bytes, which is the form
 * MessageFrameWriter produces. fetch scans to the '<', collects up to ten header digits until the
 * '>', then copies body bytes across chunks until the length is reached. The finished body passes
 * through the controller's unpack and then MessageFrame.unmarshal. State is kept in fields between
 * calls, so a fetch that runs out of chunks mid-frame returns null and a later fetch resumes after
 * more input.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.dataformat.FormatException;

import java.util.ArrayList;
import java.util.Arrays;

public class MessageFrameReader implements MessageFrameReadable {
	/**
	 * Chunks are queued in arrival order; the head chunk is read from position and removed once it
	 * is used up.
	 */
	private ArrayList<byte[]> pending = new ArrayList<byte[]>();
	
   private int position = 0;
   
   private boolean inHeader = false;
   
   /**
    * Holds the header digits; ten bytes fit any non-negative int length.
    */
   private byte[] headerBuffer = new byte[10];
   
   private int headerLength = 0;
   
   private boolean inBody = false;
   
   private byte[] body = null;
   
   private int bodySize = 0;
   
   private int bodyLength = 0;

   public void input(byte[] buffer) {
      pending.add(buffer);
   }

   public void clear() {
      pending.clear();
      this.position = 0;
      this.inHeader = false;
      this.headerLength = 0;
      this.inBody = false;
      this.body = null;
      this.bodySize = 0;
      this.bodyLength = 0;
   }

   public MessageFrame fetch(DataController controller)
      throws FormatException {
      byte[] message = null;

      while ((pending.size() > 0) && (message == null)) {
         if (!inHeader && !inBody) {
            while (pending.size() > 0) {
               byte[] b = pending.get(0);

               // Bytes before the '<' are skipped and discarded.
               while (position < b.length) {
                  if (b[position] == '<') {
                     inHeader = true;
                     headerLength = 0;
                     position++;

                     break;
                  }

                  position++;
               }

               if (position >= b.length) {
                  pending.remove(0);
                  position = 0;
               }

               if (inHeader) {
                  break;
               }
            }
         }

         if (inHeader) {
            while (pending.size() > 0) {
               byte[] b = pending.get(0);

               while (position < b.length) {
                  if (b[position] == '>') {
                     inHeader = false;
                     position++;

                     int length = -1;

                     try {
                        // An empty or non-numeric header leaves length at -1, and a header such as
                        // "-5" parses as negative; both throw below.
                        length = Integer.parseInt(new String(headerBuffer, 0,
                                                             headerLength));
                     } catch (NumberFormatException nfe) {
                     }

                     if (length < 0) {
                        throw new FormatException("Invalid frame header: " +
                                                  new String(headerBuffer, 0,
                                                             headerLength));
                     }

                     inBody = true;
                     bodySize = length;
                     // The body starts empty and grows as bytes arrive, up to bodySize.
                     body = new byte[0];
                     bodyLength = 0;

                     // An empty body is complete with its header.
                     if (length == 0) {
                        message = body;
                        inBody = false;
                        body = null;
                     }

                     break;
                  } else {
                     // An eleventh header byte throws, after position has been advanced past it.
                     if (headerLength >= headerBuffer.length) {
                        position++;

                        throw new FormatException("Overlong frame header: " +
                                                  new String(headerBuffer) +
                                                  "...");
                     }

                     headerBuffer[headerLength] = b[position];
                     headerLength++;
                     position++;
                  }
               }

               if (position >= b.length) {
                  pending.remove(0);
                  position = 0;
               }

               if (!inHeader) {
                  break;
               }
            }
         }

         if (inBody) {
            while (pending.size() > 0) {
               byte[] b = pending.get(0);
               // Takes what the head chunk holds, capped at what the body still needs.
               int n = Math.min(bodySize - bodyLength, b.length - position);

               if (bodyLength + n > body.length) {
                  // Capacity doubles but never passes bodySize. A bodySize of 100 receiving 30, 40
                  // and then 30 bytes grows the array to 30, 70 and 100.
                  body = Arrays.copyOf(body, Math.min(bodySize,
                        Math.max(bodyLength + n, body.length * 2)));
               }

               System.arraycopy(b, position, body, bodyLength, n);
               position += n;
               bodyLength += n;

               // Once the body is complete it is handed out and the state resets for the next
               // header. Any bytes left in the chunk stay queued for the next fetch.
               if (bodyLength >= bodySize) {
                  message = body;
                  inHeader = false;
                  inBody = false;
                  body = null;
               }

               if (position >= b.length) {
                  pending.remove(0);
                  this.position = 0;
               }

               if (!inBody) {
                  break;
               }
            }
         }
      }

      if (message == null) {
         return null;
      }

      try {
         MessageFrame result = new MessageFrame();
         // The controller's unpack runs before parsing. Its failures are rethrown as
         // FormatException with the original message kept.
         result.unmarshal(controller.unpack(message));

         return result;
      } catch (Throwable t) {
         if (t instanceof FormatException) {
            throw ((FormatException) t);
         }

         throw new FormatException(t.getMessage());
      }
   }

   public boolean isEmpty() {
      // A half-read header or body counts as not empty even when no chunks are queued.
      if (!inHeader && !inBody && (pending.size() == 0)) {
         return true;
      } else {
         return false;
      }
   }
}

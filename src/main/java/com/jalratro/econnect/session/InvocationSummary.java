/*
 * Running totals for a group of calls: request and reply counts, their summed frame sizes and
 * summed time consumed.
 */
package com.jalratro.econnect.session;

public class InvocationSummary {
   public long totalRequest = 0;
   
   public long totalRequestFrameSize = 0;
   
   public long totalReply = 0;
   
   public long totalReplyFrameSize = 0;
   
   public long totalTimeConsumed = 0;
}

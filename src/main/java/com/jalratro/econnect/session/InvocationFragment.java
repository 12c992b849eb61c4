/*
 * Collects invocation summaries for a time window from fromTime to toTime, keyed by two levels of
 * strings.
 */
package com.jalratro.econnect.session;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class InvocationFragment {
	   public Date fromTime = new Date();
	   
	   public Date toTime = null;
	   
	   public Map<String, Map<String, InvocationSummary>> summary =
		      new HashMap<String, Map<String, InvocationSummary>>();
	   
	   /**
	    * Replaces the map rather than clearing it, so a duplicate taken earlier keeps the old
	    * entries.
	    */
	   public void reset(){
		   fromTime = new Date();
		   toTime = null;
			summary =
				      new HashMap<String, Map<String, InvocationSummary>>();
	   }
	   
	   /**
	    * The copy shares the summary map with this fragment, so changes made through either show
	    * in both until reset swaps in a new map.
	    */
	   public InvocationFragment duplicate(){
		   InvocationFragment fragment = new InvocationFragment();
		   fragment.fromTime = fromTime;
		   fragment.toTime = toTime;
		   fragment.summary = summary;
		   return fragment;
	   }
}

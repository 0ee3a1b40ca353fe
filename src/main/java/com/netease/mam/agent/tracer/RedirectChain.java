/*
 * Holds the states of one redirect sequence in order and turns them into a single nested
 * structure, either as JSON or by linking each TransactionState to the next.
 */
package com.netease.mam.agent.tracer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import lombok.SneakyThrows;

public class RedirectChain implements JsonSerializable {
	private List<TransactionState> redirectStates;
	
	public RedirectChain(List<TransactionState> list) {
		// The list is copied, so the caller may clear its own list afterwards.
		redirectStates = new ArrayList<TransactionState>(list);
	}
	
	public RedirectChain() {
		redirectStates = new ArrayList<TransactionState>();
	}

	void addState(TransactionState state) {
		redirectStates.add(state);
	}
	
	public List<TransactionState> getStates() {
		return redirectStates;
	}

	@Override
	@SneakyThrows
	public JSONObject toJSONObject() {
	    // Each later state's JSON is nested under the redirection key of the state before it; the
	    // first null JSON ends the nesting.
	    if (redirectStates.isEmpty()) {
	      return null;
	    }	    
	   
	    JSONObject jsonObj, current;
	    jsonObj = current = redirectStates.get(0).toJSONObject();
	 
	    if (redirectStates.size() > 1) {
	    	for (int i = 1; i < redirectStates.size(); i++) {	
		    	JSONObject tmp = redirectStates.get(i).toJSONObject();
		    	if (tmp == null) {
					return jsonObj;		
		    	}
		    	String jsonKey = TransactionState.getJsonKey("redirection");
		    	current.put(jsonKey, tmp);	
		    	current = tmp;
		    }
	    }
		return jsonObj;
	}

	TransactionState linkRedirections() {
		// Needs at least one state; a null entry stops the linking and returns the root built so
		// far.
		TransactionState last = redirectStates.get(0);
		TransactionState root = last;
		
		if (redirectStates.size() > 1) {
		    for (int i = 1; i < redirectStates.size(); i++) {
		    	TransactionState tmp = redirectStates.get(i);

		    	if (tmp == null)
		    		return root;
	    		last.setRedirectionState(tmp);
	    		last = tmp;
		    }
		}     
	    return root;
	}
}

/*
 * Holds named integer and string settings in two separate maps, so one name can carry one value of
 * each kind. Looking up a name that is missing yields 0 or an empty string instead of null.
 */
package at.letto.exportservice.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

public class XMLconfig {
	
	private HashMap<String,Integer> intWerte = new HashMap<String,Integer>();
	private HashMap<String,String> stringWerte = new HashMap<String,String>();
	
	public void set(String name,int value) {
		intWerte.put(name, value);
	}
	
	public int getInt(String name) {
		if(intWerte.containsKey(name))
			return(intWerte.get(name));
		return(0);
	}
	
	public void set(String name,String value) {
		// A null value is stored as "", so getString never returns null.
		if(value==null)
			value="";
		stringWerte.put(name, value);
	}
	
	public String getString(String name) {
		if(stringWerte.containsKey(name))
			return(stringWerte.get(name));
		return("");
	}
	
	public Vector<String> getIntNames() {
		Vector<String> ret = new Vector<String>();
		ret.addAll(intWerte.keySet());
		Collections.sort(ret);
		return(ret);
	}
	
	public Vector<String> getStringNames() {
		Vector<String> ret = new Vector<String>();
		ret.addAll(stringWerte.keySet());
		Collections.sort(ret);
		return(ret);
	}
	
	public String toString() {
		String ret="";
		for(String n : getIntNames()) {
			// Integers come first and then strings, each sorted by name, and the first entry opens
			// the bracket. For example, int a=1 and string b=x give XMLconfig[a=1,b=x].
			ret+=(ret.length()==0?"XMLconfig[":",")+n+"="+getInt(n);
		}
		for(String n : getStringNames()) {
			ret+=(ret.length()==0?"XMLconfig[":",")+n+"="+getString(n);
		}
		// With no entries at all, nothing has opened the bracket yet, so this produces
		// XMLconfig[].
		ret+=(ret.length()==0?"XMLconfig[":"")+"]";
		return(ret);
	}

}

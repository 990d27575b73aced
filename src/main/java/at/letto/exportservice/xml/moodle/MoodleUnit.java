/*
 * Holds one unit name with its multiplier, defaulting to an empty name and 1.0. A unit is built
 * either directly or from a DOM node whose child elements named multiplier and unit_name supply
 * the values. Lombok generates the accessors.
 */
package at.letto.exportservice.xml.moodle;

import at.letto.exportservice.service.threads.XmlImport;

import lombok.Getter;
import lombok.Setter;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Getter
@Setter
public class MoodleUnit {

	private double  multiplier  = 1.0;	// Unit Multiplikator
	private String  unit_name   = "";	// Einheit
	
	public MoodleUnit() {}
	public MoodleUnit(String name, double multiplier) {
		this.unit_name = name;
		this.multiplier = multiplier;
	}

	public MoodleUnit(Node n) {
        NodeList c = n.getChildNodes();
        for (int i=0; i<c.getLength(); i++) {
            Node child = c.item(i);
            // Each child is passed along with the current value, and the result replaces that
            // value, so every child node is offered to both fields.
            multiplier = XmlImport.NodeImportDouble(multiplier, child, "multiplier");
            unit_name = XmlImport.NodeImportString(unit_name, child, "unit_name");
        }
    }
	
	/**
	 * Copies both fields into a new instance; the name string is shared, which is harmless because
	 * strings are immutable.
	 */
	public MoodleUnit clone() {
		MoodleUnit ret = new MoodleUnit();
		ret.multiplier  = this.multiplier;
		ret.unit_name   = this.unit_name;
		return(ret);
	}
	public String toString() {
		return "MoodleUnit [multiplier=" + multiplier + ", unit_name=" + unit_name + "]";
	}

}

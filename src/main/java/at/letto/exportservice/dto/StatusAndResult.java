/*
 * Base status of a transfer. JSON type info writes a className property, so a stored entry reads
 * back as its export or import subtype.
 */
package at.letto.exportservice.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Status und Ergebnis eines Transfers
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonTypeInfo( use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "className")
public class StatusAndResult {

	/** Transfer-ID */
	private String transferID;
	/** Start des Threads */
	private long startTimeMillis;
	/** falls >0 wurde der Thread beendet */
	private long finishTimeMillis = 0;
	/**
	 * The start time is taken at construction. The finish time stays 0 until a subclass's finish
	 * call sets it.
	 */
	public StatusAndResult(String transferID) {
		this.startTimeMillis = System.currentTimeMillis();
		this.transferID = transferID;
	}
	/**
	 * A value of 0 means still running. For example, finishTimeMillis 0 gives false, and any epoch
	 * millisecond value gives true.
	 */
	public boolean finished() {
	    return finishTimeMillis > 0;
    }
}

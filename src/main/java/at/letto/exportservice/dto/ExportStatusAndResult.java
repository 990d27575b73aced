/*
 * Tracks one export transfer. It holds the inherited ID and timing, the export result, a backlink
 * flag and the thread doing the work.
 */
package at.letto.exportservice.dto;

import at.letto.export.dto.ExportResultDto;
import at.letto.exportservice.service.threads.ExportServiceThread;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Status und Ergebnis eines Exports
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonTypeInfo( use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "className")

public class ExportStatusAndResult extends StatusAndResult {


	/** Ergebnis des Exports */
	private ExportResultDto exportResultDto = null;

	/**
	 * The thread is left out of JSON, so serializing the status never touches the live thread
	 * object.
	 */
	@JsonIgnore
	@Setter
	private ExportServiceThread thread = null;

	private boolean backlinkActive = false;


	public ExportStatusAndResult(String transferID, ExportServiceThread thread) {
		super(transferID);
		this.thread = thread;
		// The constructor starts with an empty result object, so the thread can fill it without a
		// null check.
		this.exportResultDto = new ExportResultDto();
	}

	/**
	 * Marks the transfer as finished. The base class's finished() turns true once a positive time
	 * is stored here.
	 */
	public void finish() {
		this.setFinishTimeMillis(System.currentTimeMillis());
	}
}

/*
 * Tracks one import transfer. It holds the inherited ID and timing, the import result, a backlink
 * flag and the thread doing the work.
 */
package at.letto.exportservice.dto;

import at.letto.export.dto.ImportResultDto;
import at.letto.exportservice.service.threads.ImportServiceThread;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Status und Ergebnis eines Imports
 */
@Getter
@Setter
@NoArgsConstructor
@JsonTypeInfo( use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "className")
public class ImportStatusAndResult extends StatusAndResult {

	/**
	 * This stays null after the no-arg constructor, which JSON deserialization uses. The
	 * two-argument constructor sets an empty result instead.
	 */
	private ImportResultDto importResultDto = null;

	/**
	 * The thread is left out of JSON, so status snapshots carry only plain data.
	 */
	@JsonIgnore
	@Setter
	private ImportServiceThread thread = null;

	private boolean backlinkActive = false;


	public ImportStatusAndResult(String transferID, ImportServiceThread thread) {
		super(transferID);
		this.thread = thread;
		this.importResultDto = new ImportResultDto();
	}

	/**
	 * Storing the current time makes finished() return true from then on.
	 */
	public void finish() {
		this.setFinishTimeMillis(System.currentTimeMillis());
	}
}

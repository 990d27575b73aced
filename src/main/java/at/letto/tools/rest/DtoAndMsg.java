package at.letto.tools.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Antwort eines REST-Services: die Daten und eine Meldung, ob der Aufruf gelungen ist.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DtoAndMsg<T> {

    /** Daten der Antwort */
    private T data;

    /** Meldung zur Antwort */
    private MsgDto msg = new MsgDto();

    /** true, wenn der Aufruf gelungen ist */
    @JsonIgnore
    public boolean checkOk() {
        // A null msg, possible through the setter or the constructor, counts as failure.
        return msg != null && msg.isOk();
    }

    public static <T> DtoAndMsg<T> ok(T data) {
        return new DtoAndMsg<>(data, new MsgDto(true, "OK"));
    }

    /**
     * The data of a failure is always null; the message is used as given, even when it is null.
     */
    public static <T> DtoAndMsg<T> error(String meldung) {
        return new DtoAndMsg<>(null, new MsgDto(false, meldung));
    }
}

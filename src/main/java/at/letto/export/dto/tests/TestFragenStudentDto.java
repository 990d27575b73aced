package at.letto.export.dto.tests;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Eine Testfrage eines Schülers, bestimmt durch die Id ihres Testdetails.
 */
@Data
@NoArgsConstructor
public class TestFragenStudentDto {

    /**
     * This is the id of the test detail, not of the question itself.
     */
    private int idTd;
}

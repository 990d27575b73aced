/*
 * Groups an answer, a detail result, an attempt result and a group result; Lombok generates
 * getters, setters, an empty constructor and one taking all four fields in declaration order.
 */
package at.letto.exportservice.dto.importExport;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.edit.dto.testresult.DetailResultlDto;
import at.letto.edit.dto.testresult.TestGruppeResultsDto;
import at.letto.edit.dto.testresult.VersuchResultDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ExportTestDetail {
    TestAntwortDto answer;
    DetailResultlDto detail;
    VersuchResultDto versuchResult;
    TestGruppeResultsDto gruppeResult;
}

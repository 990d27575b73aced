/*
 * Carries an id, a catalog object and a Semestrierung value as one import/export payload, with all
 * three public fields set by the single constructor.
 */
package at.letto.exportservice.dto.importExport;

import at.letto.data.dto.beurteilung.AlleBeurteilungenDTO;
import at.letto.export.dto.ImportExportDto;
import at.letto.tools.enums.Semestrierung;

public class ExportKatalogDto extends ImportExportDto {
    public int id;
    public AlleBeurteilungenDTO katalog;
    /**
     * The GanzesJahr default is always replaced by the constructor argument, so passing null
     * leaves this field null.
     */
    public Semestrierung semestrierung = Semestrierung.GanzesJahr;

    public ExportKatalogDto(int id,AlleBeurteilungenDTO katalog,Semestrierung semestrierung) {
        super();
        this.id = id;
        this.katalog = katalog;
        this.semestrierung = semestrierung;
    }
}

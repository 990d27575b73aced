/*
 * Writes a category tree as a Moodle XML quiz file. saveMoodleFile fills a default version and the
 * databaseinfo into the given XMLconfig, then opens a quiz root whose mode attribute depends on
 * the version. It lets XmlExport append the category, closes the root and writes the lines with
 * Cmd.writefile.
 */
package at.letto.exportservice.service.threads;

import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.enums.XMLFILEVERSION;
import at.letto.exportservice.xml.XMLconfig;
import at.letto.tools.Cmd;

import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Diese Klasse enthält die Methoden zum Export von MoodleXml Dateien
 */
@Service
public class MoodleXMLFiles {


    @Autowired
    XmlExport xmlExport;

    // Fragen / Kategorien in Moodle-XML Datei schreiben
    public boolean saveMoodleFile(ExportCategoryV1 category, String filename, String databaseInfo, XMLconfig conf ) {
        // Only an empty version is replaced by MOODLE_V2; a version already set by the caller is
        // kept.
        if (conf.getString("version").length()<1) conf.set("version", XMLFILEVERSION.MOODLE_V2.toString());
        conf.set("databaseinfo",databaseInfo);
        Vector<String> xml = new Vector<String>();
        try {
            xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            // Only MOODLE_V2_SQL gives mode sql; every other version gives an empty mode
            // attribute.
            if(conf.getString("version").equals(XMLFILEVERSION.MOODLE_V2_SQL.toString())) {
                xml.add("<quiz mode=\"sql\" databaseinfo=\"" + conf.getString("databaseinfo") + "\">\n");
            } else {
                xml.add("<quiz mode=\"\" databaseinfo=\"" + conf.getString("databaseinfo") + "\">\n");
            }
            // XmlExport gets the string moodle and depth 0 here instead of conf.
            xmlExport.toXML(category, xml,"moodle",0);
            xml.add("</quiz>\n");
        } catch(Exception e) {
            // A failure while building returns false without writing the file.
            return false;
        }
        return Cmd.writefile(xml,filename);
    }

}

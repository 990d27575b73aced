/*
 * Writes an export category, question or subquestion as a LeTTo XML file. saveLTO stamps version,
 * databaseinfo and XMLMODE into the given XMLconfig and collects the document as lines in a
 * Vector. It lets the injected XmlExport render the body according to the object's runtime type,
 * then passes the lines to Cmd.writefile.
 */
package at.letto.exportservice.service.threads;

import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.export.dto.questions.ExportSubQuestionV1;
import at.letto.export.enums.XMLFILEVERSION;
import at.letto.exportservice.xml.XMLconfig;
import at.letto.tools.Cmd;

import java.io.File;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Diese Klasse enthält die Methoden zum Import und Export von lto Dateien
 */
@Service
public class LtoFiles {

    @Autowired
    XmlExport xmlExport;

    public ImportExportDto loadLtoFile(File file) {
        //TODO: loadLtoFile(File file)
        return null;
    }

    // Fragen / Kategorien in lto Datei schreiben
    public boolean saveLTO(Object  object, String filename, String databaseInfo, XMLconfig conf) {
        // The caller's XMLconfig is changed in place and keeps these values after the call; the
        // same conf is later passed to XmlExport.
        conf.set("version", XMLFILEVERSION.LETTO_XML_V1.toString());
        conf.set("databaseinfo",databaseInfo);
        conf.set("XMLMODE","letto");
        Vector<String> xml = new Vector<String>();
        try {
            xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            if(conf.getString("version").length()<1) conf.set("version",XMLFILEVERSION.LETTO_XML_V1.toString());
            // The root element carries version and databaseinfo as attributes, inserted exactly as
            // stored in conf.
            xml.add("<letto mode=\""+conf.getString("version")+"\" databaseinfo=\""+conf.getString("databaseinfo")+"\">\n");
            // Only these three types are rendered; any other object, including null, gives a file
            // holding just the declaration and an empty letto element.
            if(object instanceof ExportCategoryV1) {
                xmlExport.toXML((ExportCategoryV1)object, xml,0, conf);
            } else if(object instanceof ExportQuestionV1) {
                xmlExport.toXML((ExportQuestionV1)object, xml,0,conf);
            } else if(object instanceof ExportSubQuestionV1) {
                // For a subquestion XmlExport returns the text rather than appending it, so it is
                // added here.
                xml.add(xmlExport.toXML((ExportSubQuestionV1)object,0,conf));
            }
            xml.add("</letto>\n");
        } catch(Exception e) {
            // An exception while building means nothing is written and false is returned.
            return false;
        }
        return Cmd.writefile(xml,filename);
    }}

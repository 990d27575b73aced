package at.letto.exportservice.service.threads;

import at.letto.exportservice.dto.ImportMode;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Klasse für Parameter, die für den Import notwendig sind
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "className")
public class ImportServiceData {


    /**
     * Fields default to empty strings rather than null, so a no-args instance or JSON without a
     * property keeps "". The JSON for this class carries its class name in a className property.
     */
    private String dataServiceUrl = ""; //DataService, von wo Import durchgeführt werden soll.
    private String school = "";      //Schule der Dateneinlesung
    private String user ="";        //Dateneinlesung Datenserser-User
    private String password ="";    //Dateneinlesung Datenserver-User Passwort

    private int idCategory = 0;     //Parent-Kategorie, wo importiert wird
    private String importcategory = "";     //Import-Parameter für überschreiben von Category Namen
    private String importquestion = "";     //Import-Parameter für überschreiben von Question Namen
    private String key = "";                 //Import-Parameter für überschreiben von Categorie ule Question Export-Keys, die eindeutig sind
    private String backlink = "";   //optionale Rückmeldung der ID nach Import um in anderer Schule Hyperlink zu setzen

    private boolean jsonfile = false;  //Default Format ist XML
    private boolean base64 = false;

    private ImportMode importMode = ImportMode.AUTO;
    private boolean force = false;      //Import wird selbe Datei nochmal importieren

    private String validString ="";     //valid_sring für datenintegrität

}

package com.tallelix.myvario.utils;

import android.util.Log;

import com.tallelix.myvario.programs.Program;
import com.tallelix.myvario.programs.ProgramDay;
import com.tallelix.myvario.utils.dbentities.Scene;
import com.tallelix.myvario.utils.dbentities.Sensor;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds zones, security-module sensors, scenes, heating programs and load zones
 * from one XML document. Each object element appends a blank entity, and the text of later child
 * tags is written into the last entity of the list selected by currentObject. The lists grow
 * across parses, so one instance is meant for one document unless the setters replace them.
 */
public class ParseXMLHandler extends DefaultHandler {

    private LinkedList<Zone> zonesArray = new LinkedList<>();//Lista de zonas
    private LinkedList<Zone> zoneLoadsArray = new LinkedList<>();//Lista de zonas de carga
    private LinkedList<Sensor> sensorsArray = new LinkedList<>();//Lista de sensores
    private LinkedList<Scene> generalScenesArray = new LinkedList<>();//Lista de escenas generales
    private LinkedList<Program> heatingProgramsArray = new LinkedList<>();//Lista de programas de calefaccion

    /**
     * Holds the pieces of an 8-character "HH:mm:ss" time that SAX split over several characters()
     * calls. It is cleared on every end tag so pieces never carry over to the next time field.
     */
    private String tempTime = "";//acumula los fragmentos de una hora recibida en varias partes
    /**
     * 1 zone, 2 security module, 3 scene, 4 heating program, 5 load zone. It is never reset, so
     * the text of a known tag is applied to the last object type opened.
     */
    private int currentObject;//objeto actual a parsear
    /**
     * Values greater than 0 mark a known child tag whose text is stored; -1 means ignore the text.
     * The numbers must match the case labels in characters().
     */
    private int currentTag;//tag actual a parsear
    /**
     * Counts objects appended since the last closing list tag, and characters() edits index
     * addedItems - 1. This is only correct if each list starts empty when its section begins. If a
     * list already holds items, or the setters replaced it, the wrong element gets edited.
     */
    private int addedItems;//elementos agregados



    @Override
    public void startDocument() throws SAXException {


        super.startDocument();

    }

    @Override
    public void endDocument() throws SAXException {

        super.endDocument();

    }

    @Override
    public void startElement(String uri, String localName,String qName,
                             Attributes attributes) throws SAXException {

        Log.d("ParseXMLHandler","Elemento encontrado: "+localName);

        // Tag names are compared case-insensitively against localName (the parser is namespace-aware).
        if (localName.equalsIgnoreCase("zone")) {

            currentObject = 1;
            currentTag = 0;
            // A code of 0 and a null name mean "not yet set", and characters() relies on these
            // values to choose between assign and append.
            zonesArray.add(new Zone(0,null));//nuevo *objeto*
            addedItems++;

        } else if (localName.equalsIgnoreCase("securitymodule")) {

            currentObject = 2;
            currentTag = 0;
            // The sensor gets its own blank zone, and the associatedzoneid text fills only that
            // zone's code.
            sensorsArray.add(new Sensor(0,null, 0, new Zone(0,null)));//nuevo *objeto*
            addedItems++;

        } else if (localName.equalsIgnoreCase("scene")) {

            currentObject = 3;
            currentTag = 0;
            // The id starts at 0 so that characters() treats the first piece of text as an
            // assignment.
            generalScenesArray.add(new Scene(0L,0,0,null));//nuevo *objeto*
            addedItems++;

        } else if (localName.equalsIgnoreCase("heatingprogram")) {

            currentObject = 4;
            currentTag = 0;
            // characters() treats a day or block command of -1 as unset, so a fresh ProgramDay
            // must start those fields at -1.
            heatingProgramsArray.add(new Program(0,0,0,0, new ProgramDay()));//nuevo *objeto*
            addedItems++;

        } else if (localName.equalsIgnoreCase("zoneload")) {

            currentObject = 5;
            currentTag = 0;
            zoneLoadsArray.add(new Zone(0,null));//nuevo *objeto*
            addedItems++;

            //TAGs

        } else if (localName.equalsIgnoreCase("identifier")) {

            // Object elements keep currentTag at 0 so their own whitespace text is ignored. Only
            // the child tags below set a positive value.
            currentTag = 1;

        } else if (localName.equalsIgnoreCase("zonename")) {

            currentTag = 2;

        } else if (localName.equalsIgnoreCase("type")) {

            currentTag = 3;

        } else if (localName.equalsIgnoreCase("associatedzoneid")) {

            currentTag = 4;

        } else if (localName.equalsIgnoreCase("sensorname")) {

            currentTag = 5;

        } else if (localName.equalsIgnoreCase("sceneidentifier")) {

            currentTag = 6;

        } else if (localName.equalsIgnoreCase("scenename")) {

            currentTag = 7;

        } else if (localName.equalsIgnoreCase("associatedheatingzoneid")) {

            currentTag = 8;

        } else if (localName.equalsIgnoreCase("heatingprogramstatus")) {

            currentTag = 9;

        } else if (localName.equalsIgnoreCase("dayofweek")) {

            currentTag = 10;

        } else if (localName.equalsIgnoreCase("block1init")) {

            currentTag = 11;

        } else if (localName.equalsIgnoreCase("block1finish")) {

            currentTag = 12;

        } else if (localName.equalsIgnoreCase("block1command")) {

            currentTag = 13;

        } else if (localName.equalsIgnoreCase("block2init")) {

            currentTag = 14;

        } else if (localName.equalsIgnoreCase("block2finish")) {

            currentTag = 15;

        } else if (localName.equalsIgnoreCase("block2command")) {

            currentTag = 16;

        }else if (localName.equalsIgnoreCase("block3init")) {

            currentTag = 17;

        } else if (localName.equalsIgnoreCase("block3finish")) {

            currentTag = 18;

        } else if (localName.equalsIgnoreCase("block3command")) {

            currentTag = 19;

        }else if (localName.equalsIgnoreCase("block4init")) {

            currentTag = 20;

        } else if (localName.equalsIgnoreCase("block4finish")) {

            currentTag = 21;

        } else if (localName.equalsIgnoreCase("block4command")) {

            currentTag = 22;

        }else if (localName.equalsIgnoreCase("block5init")) {

            currentTag = 23;

        } else if (localName.equalsIgnoreCase("block5finish")) {

            currentTag = 24;

        } else if (localName.equalsIgnoreCase("block5command")) {

            currentTag = 25;

        }else if (localName.equalsIgnoreCase("block6init")) {

            currentTag = 26;

        } else if (localName.equalsIgnoreCase("block6finish")) {

            currentTag = 27;

        } else if (localName.equalsIgnoreCase("block6command")) {

            currentTag = 28;

        }else if (localName.equalsIgnoreCase("zoneloadidentifier")) {

            currentTag = 29;

        } else if (localName.equalsIgnoreCase("zoneloadname")) {

            currentTag = 30;

        }else{
            // An unknown element turns text capture off, so whitespace between elements is not
            // appended to the last field.
            currentTag = -1;
        }

        super.startElement(uri,localName,qName,attributes);

    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        Log.d("ParseXMLHandler","Fin del elemento: "+localName);
        // Without this reset, whitespace text after a closing tag would be appended to the field
        // that just ended, for example a name followed by a newline.
        currentTag = -1;//evita añadir texto extra al finalizar
        tempTime = "";//evita añadir texto extra al finalizar
        // Closing a list element resets the index for the next section. The lists themselves are
        // kept.
        if (localName.equalsIgnoreCase("zones")) {

            addedItems = 0;

        }

        if (localName.equalsIgnoreCase("securitymodules")) {

            addedItems = 0;

        }

        if (localName.equalsIgnoreCase("scenes")) {

            addedItems = 0;

        }

        if (localName.equalsIgnoreCase("heatingprograms")) {

            addedItems = 0;

        }

        if (localName.equalsIgnoreCase("zoneloads")) {

            addedItems = 0;

        }

    }

    /**
     * SAX may deliver one text node in several chunks. Each field keeps chunks by concatenating to
     * the value it already has.
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        String cadena = new String(ch,start,length);
        int aux;//variable auxiliar

        // A heating-program text arriving before any heatingprogram element is dropped by the
        // addedItems > 0 guard.
        if(currentTag > 0){//es un tag conocido

            if(currentObject == 1 && addedItems > 0) {//es una zona

                Zone myZone = zonesArray.get(addedItems - 1);//objeto actual

                switch (currentTag){

                    case 1:

                        // A chunked number is rebuilt from its decimal digits: a code of 12
                        // followed by the chunk "3" gives 123. A real value of 0 counts as unset,
                        // so the next chunk replaces it instead of extending it. Non-numeric text
                        // throws NumberFormatException.
                        if(myZone.getCode() == 0) {//no se ha asignado identificador aun

                            myZone.setCode(Integer.parseInt(cadena));

                        }else{//se le concatena a lo ya asignado (posible error de parseo o sintaxis)

                            myZone.setCode(
                                    Integer.parseInt(myZone.getCode()+cadena)
                            );
                        }
                        break;

                    case 2:

                        if (myZone.getName() == null){//no se ha asignado nombre

                            myZone.setName(cadena);
                        }else {//se le concatena a lo ya asignado (posible error de parseo o sintaxis)

                            myZone.setName(myZone.getName()+cadena);

                        }

                        break;
                }

            }

            if(currentObject == 2 && addedItems > 0) {//es un sensor security module

                Sensor mySensor = sensorsArray.get(addedItems - 1);//objeto actual

                switch (currentTag) {

                    case 3:

                        if (mySensor.getType() == 0) {//no se ha asignado tipo

                            mySensor.setType(Integer.parseInt(cadena));
                        } else {//se le concatena a lo ya asignado (posible error de parseo o sintaxis)

                            mySensor.setType(
                                    Integer.parseInt(mySensor.getType() + cadena)
                            );
                        }
                        break;

                    case 4:

                        if (mySensor.getAssociatedZone().getCode() == 0) {//no se ha asignado identificador de zona

                            mySensor.getAssociatedZone().setCode(Integer.parseInt(cadena));
                        } else {//se le concatena a lo ya asignado (posible error de parseo o sintaxis)

                            aux = Integer.parseInt(mySensor.getAssociatedZone().getCode() + cadena);
                            mySensor.getAssociatedZone().setCode(aux);
                        }
                        break;

                    case 5:

                        if (mySensor.getName() == null) {//no se ha asignado nombre

                            mySensor.setName(cadena);
                        } else {//se le concatena a lo ya asignado (posible error de parseo o sintaxis)

                            mySensor.setName(mySensor.getName() + cadena);
                        }

                        break;

                }
            }

            if(currentObject == 3 && addedItems > 0) {//es una escena

                Scene myScene = generalScenesArray.get(addedItems - 1);//objeto actual

                switch (currentTag) {

                    case 6:

                        if (myScene.getIdGeneralScene() == 0) {//no se ha asignado identificador de escena

                            myScene.setIdGeneralScene(Integer.parseInt(cadena));

                        } else {//se le concatena a lo ya asignado (posible error de parseo o sintaxis)

                            myScene.setIdGeneralScene(
                                    Integer.parseInt(myScene.getIdGeneralScene() + cadena)
                            );
                        }
                        break;

                    case 7:

                        if (myScene.getName() == null) {//no se ha asignado nombre

                            myScene.setName(cadena);

                        } else {//se le concatena a lo ya asignado (posible error de parseo o sintaxis)

                            myScene.setName(myScene.getName() + cadena);

                        }

                        break;
                }

            }

            if(currentObject == 4 && addedItems > 0) {//es un programa de calefaccion

                Program myProgram = heatingProgramsArray.get(addedItems - 1);//objeto actual

                // Minutes since midnight. A finish time of 0 is read as 24*60 = 1440 so a block
                // that ends at midnight ends after its start.
                int time = 0;//variable auxiliar


                switch (currentTag) {

                    case 8:

                        if (myProgram.getAssociatedZone() == 0) {//no se ha asignado zona
                            myProgram.setAssociatedZone(Integer.parseInt(cadena));
                        } else {//se le concatena a lo ya asignado (posible error de parseo o sintaxis)

                            myProgram.setAssociatedZone(
                                    Integer.parseInt(myProgram.getAssociatedZone() + cadena)
                            );
                        }
                        break;

                    case 9:
                        if (myProgram.getStatus() == 0) {//no se ha asignado estado
                            myProgram.setStatus(Integer.parseInt(cadena));
                        } else {//se le concatena a lo ya asignado (posible error de parseo o sintaxis)

                            myProgram.setStatus(
                                    Integer.parseInt(myProgram.getStatus() + cadena)
                            );
                        }
                        break;

                    case 10:
                        // -1 marks the day as unset, so day 0 is a real value here, unlike the
                        // codes above that use 0.
                        if (myProgram.programDay.day == -1) {//no se ha asignado dia

                            myProgram.programDay.day = Integer.parseInt(cadena);
                        } else {//se le concatena a lo ya asignado (posible error de parseo o sintaxis)

                            myProgram.programDay.day = Integer.parseInt(myProgram.programDay.day + cadena);
                        }

                        break;

                    case 11:

                        // A complete time arrives as one 8-character chunk. Shorter chunks collect
                        // in tempTime until they reach 8, for example "12:3" + "0:00" gives
                        // "12:30:00", which is 750 minutes. If chunks never add up to exactly 8
                        // characters, the field is left unchanged.
                        if(cadena.length() == 8){
                            myProgram.programDay.block1Init = formatTime(cadena);
                        }else{
                            tempTime = tempTime + cadena; //a veces las tramas llegan cortadas más de una vez
                            if(tempTime.length() == 8) {
                                myProgram.programDay.block1Init = formatTime(tempTime);
                            }
                        }

                        break;

                    case 12:

                        if(cadena.length() == 8){
                            time = formatTime(cadena);
                            // "00:00:00" as an end time means end of day: 1440 minutes, not 0.
                            if (time == 0) time = 24*60;
                            myProgram.programDay.block1Finish = time;
                        }else{
                            //a veces las tramas llegan cortadas más de una vez
                            tempTime = tempTime + cadena;
                            if(tempTime.length() == 8) {
                                time = formatTime(tempTime);
                                if (time == 0) time = 24*60;
                                myProgram.programDay.block1Finish = time;
                            }
                        }

                        break;

                    case 13:

                        if (myProgram.programDay.block1Command == -1) {//no se ha asignado comando

                            myProgram.programDay.block1Command = getCommandFromHeatingString(cadena);
                        } else {//se le concatena a lo ya asignado (posible error de parseo o sintaxis)


                            // The stored int is turned back into text and joined with the new
                            // chunk before the digits are extracted again. For example, 2 followed
                            // by "1ºC" gives 21.
                            myProgram.programDay.block1Command = getCommandFromHeatingString(myProgram.programDay.block1Command + cadena);
                        }

                        break;

                    case 14:

                        if(cadena.length() == 8){
                            myProgram.programDay.block2Init = formatTime(cadena);
                        }else{
                            //a veces las tramas llegan cortadas más de una vez
                            tempTime = tempTime + cadena;
                            if(tempTime.length() == 8) {
                                myProgram.programDay.block2Init = formatTime(tempTime);
                            }
                        }

                        break;

                    case 15:

                        if(cadena.length() == 8){
                            time = formatTime(cadena);
                            if (time == 0) time = 24*60;
                            myProgram.programDay.block2Finish = time;
                        }else{
                            //a veces las tramas llegan cortadas más de una vez
                            tempTime = tempTime + cadena;
                            if(tempTime.length() == 8) {
                                time = formatTime(tempTime);
                                if (time == 0) time = 24*60;
                                myProgram.programDay.block2Finish = time;
                            }
                        }

                        break;

                    case 16:

                        if (myProgram.programDay.block2Command == -1) {//no se ha asignado comando

                            myProgram.programDay.block2Command = getCommandFromHeatingString(cadena);
                        } else {//se le concatena a lo ya asignado (posible error de parseo o sintaxis)

                            myProgram.programDay.block2Command = getCommandFromHeatingString(myProgram.programDay.block2Command + cadena);
                        }

                        break;

                    case 17:

                        if(cadena.length() == 8){
                            myProgram.programDay.block3Init = formatTime(cadena);
                        }else{
                            //a veces las tramas llegan cortadas más de una vez
                            tempTime = tempTime + cadena;
                            if(tempTime.length() == 8) {
                                myProgram.programDay.block3Init = formatTime(tempTime);
                            }
                        }

                        break;

                    case 18:

                        if(cadena.length() == 8){
                            time = formatTime(cadena);
                            if (time == 0) time = 24*60;
                            myProgram.programDay.block3Finish = time;
                        }else{
                            //a veces las tramas llegan cortadas más de una vez
                            tempTime = tempTime + cadena;
                            if(tempTime.length() == 8) {
                                time = formatTime(tempTime);
                                if (time == 0) time = 24*60;
                                myProgram.programDay.block3Finish = time;
                            }
                        }

                        break;

                    case 19:

                        if (myProgram.programDay.block3Command == -1) {//no se ha asignado comando

                            myProgram.programDay.block3Command = getCommandFromHeatingString(cadena);
                        } else {//se le concatena a lo ya asignado (posible error de parseo o sintaxis)

                            myProgram.programDay.block3Command = getCommandFromHeatingString(myProgram.programDay.block3Command + cadena);
                        }

                        break;

                    case 20:

                        if(cadena.length() == 8){
                            myProgram.programDay.block4Init = formatTime(cadena);
                        }else{
                            //a veces las tramas llegan cortadas más de una vez
                            tempTime = tempTime + cadena;
                            if(tempTime.length() == 8) {
                                myProgram.programDay.block4Init = formatTime(tempTime);
                            }
                        }

                        break;

                    case 21:

                        if(cadena.length() == 8){
                            time = formatTime(cadena);
                            if (time == 0) time = 24*60;
                            myProgram.programDay.block4Finish = time;
                        }else{
                            //a veces las tramas llegan cortadas más de una vez
                            tempTime = tempTime + cadena;
                            if(tempTime.length() == 8) {
                                time = formatTime(tempTime);
                                if (time == 0) time = 24*60;
                                myProgram.programDay.block4Finish = time;
                            }
                        }

                        break;

                    case 22:

                        if (myProgram.programDay.block4Command == -1) {//no se ha asignado comando

                            myProgram.programDay.block4Command = getCommandFromHeatingString(cadena);
                        } else {//se le concatena a lo ya asignado (posible error de parseo o sintaxis)

                            myProgram.programDay.block4Command = getCommandFromHeatingString(myProgram.programDay.block4Command + cadena);
                        }

                        break;

                    case 23:

                        if(cadena.length() == 8){
                            myProgram.programDay.block5Init = formatTime(cadena);
                        }else{
                            //a veces las tramas llegan cortadas más de una vez
                            tempTime = tempTime + cadena;
                            if(tempTime.length() == 8) {
                                myProgram.programDay.block5Init = formatTime(tempTime);
                            }
                        }

                        break;

                    case 24:

                        if(cadena.length() == 8){
                            time = formatTime(cadena);
                            if (time == 0) time = 24*60;
                            myProgram.programDay.block5Finish = time;
                        }else{
                            //a veces las tramas llegan cortadas más de una vez
                            tempTime = tempTime + cadena;
                            if(tempTime.length() == 8) {
                                time = formatTime(tempTime);
                                if (time == 0) time = 24*60;
                                myProgram.programDay.block5Finish = time;
                            }
                        }

                        break;

                    case 25:

                        if (myProgram.programDay.block5Command == -1) {//no se ha asignado comando

                            myProgram.programDay.block5Command = getCommandFromHeatingString(cadena);
                        } else {//se le concatena a lo ya asignado (posible error de parseo o sintaxis)

                            myProgram.programDay.block5Command = getCommandFromHeatingString(myProgram.programDay.block5Command + cadena);
                        }

                        break;

                    case 26:

                        if(cadena.length() == 8){
                            myProgram.programDay.block6Init = formatTime(cadena);
                        }else{
                            //a veces las tramas llegan cortadas más de una vez
                            tempTime = tempTime + cadena;
                            if(tempTime.length() == 8) {
                                myProgram.programDay.block6Init = formatTime(tempTime);
                            }
                        }

                        break;

                    case 27:

                        if(cadena.length() == 8){
                            time = formatTime(cadena);
                            if (time == 0) time = 24*60;
                            myProgram.programDay.block6Finish = time;
                        }else{
                            //a veces las tramas llegan cortadas más de una vez
                            tempTime = tempTime + cadena;
                            if(tempTime.length() == 8) {
                                time = formatTime(tempTime);
                                if (time == 0) time = 24*60;
                                myProgram.programDay.block6Finish = time;
                            }
                        }

                        break;

                    case 28:

                        if (myProgram.programDay.block6Command == -1) {//no se ha asignado comando

                            myProgram.programDay.block6Command = getCommandFromHeatingString(cadena);
                        } else {//se le concatena a lo ya asignado (posible error de parseo o sintaxis)

                            myProgram.programDay.block6Command = getCommandFromHeatingString(myProgram.programDay.block6Command + cadena);
                        }

                        break;


                }
            }

            if(currentObject == 5 && addedItems > 0) {//es una zona de carga

                Zone myLoadZone = zoneLoadsArray.get(addedItems - 1);//objeto actual

                switch (currentTag) {

                    case 29:

                        if (myLoadZone.getCode() == 0) {//no se ha asignado identificador aun

                            myLoadZone.setCode(Integer.parseInt(cadena));

                        } else {//se le concatena a lo ya asignado (posible error de parseo o sintaxis)

                            myLoadZone.setCode(
                                    Integer.parseInt(myLoadZone.getCode() + cadena)
                            );
                        }
                        break;

                    case 30:

                        if (myLoadZone.getName() == null) {//no se ha asignado nombre

                            myLoadZone.setName(cadena);
                        } else {//se le concatena a lo ya asignado (posible error de parseo o sintaxis)

                            myLoadZone.setName(myLoadZone.getName() + cadena);

                        }

                        break;
                }


            }

        }

    }


    //a partir de una hora en un string con formato "HH:mm:ss" devuelve los minutos
    private int formatTime(String time) {

        String [] timeData = time.split(":");
        return Integer.parseInt(timeData[0]) * 60 + Integer.parseInt(timeData[1]);
    }

    /**
     * Returns the digits of a heating command as an int: "21ºC" gives 21. "OFF" and input without
     * digits both give 0, and 0 is also the value the callers treat as unset on the next chunk.
     */
    private int getCommandFromHeatingString(String heatingCommand) {

        Log.d("ParseXMLHandler","Comando temperatura: "+heatingCommand);
        if (heatingCommand.startsWith("OFF")){
            Log.e("ParseXMLHandler","Recibido valor no válido de temperatura: OFF. El valor debe ser numérico");
            return 0;
        }

        heatingCommand = heatingCommand.replaceAll("[\\D]",""); //eliminar todos los caracteres no numéricos de la cadena
        if (heatingCommand == null || heatingCommand.equals("")) return 0; //algún error de parseo
        return Integer.parseInt(heatingCommand);
    }

    public LinkedList<Zone> getZonesArray(){

        return zonesArray;

    }

    public void setZonesArray(LinkedList<Zone> zones){

        zonesArray = zones;

    }

    public LinkedList<Zone> getZoneLoadsArray(){

        return zoneLoadsArray;

    }

    public void setZoneLoadsArray(LinkedList<Zone> zones){

        zoneLoadsArray = zones;

    }

    public LinkedList<Sensor> getSensorsArray() {

        return sensorsArray;

    }

    public void setSensorsArray(LinkedList<Sensor> sensors){

        sensorsArray = sensors;

    }

    public LinkedList<Scene> getGeneralScenesArray() {

        return generalScenesArray;

    }

    public void setGeenralScenesArray(LinkedList<Scene> generalScenes){

        generalScenesArray = generalScenes;

    }



    public LinkedList<Program> getHeatingProgramsArray() {

        return heatingProgramsArray;

    }

    public void setHeatingProgramsArray(LinkedList<Program> heatingPrograms){

        heatingProgramsArray = heatingPrograms;

    }



}

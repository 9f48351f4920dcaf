/*
 * Works out, from a database's stored version, which upgrade script files must run and whether all
 * user passwords must be re-encrypted. A static table maps each target version to one script file
 * name. The constructor tests the major part (such as "5.4") and the minor suffix (such as ".3")
 * against a chain of conditions, one per target version, and copies each match into an ordered
 * per-instance map. The conditions run from the oldest target to the newest, so the map lists
 * scripts in the order they are to be applied. Callers read both results through the getters once
 * the constructor has returned.
 */
package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.persistence.dto.DatabaseVersionDto;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DataUpgrade {
    /**
     * Target version to script file name, shared by all instances. The static block below fills it
     * once, and this class only reads it afterwards, through addScript.
     */
    protected static final Map<DatabaseVersionDto, String> scriptMap = new HashMap<DatabaseVersionDto, String>();
    
    /**
     * Each constant pairs a major part such as "4.1" with a minor suffix that keeps its leading
     * dot, such as ".0". The same instances are the keys here and in upgradeScripts, so addScript
     * looks up exactly the objects that were stored.
     */
    private static final DatabaseVersionDto V4_1_0 = new DatabaseVersionDto("4.1", ".0");
    private static final DatabaseVersionDto V4_1_1 = new DatabaseVersionDto("4.1", ".1");
    private static final DatabaseVersionDto V4_2_0 = new DatabaseVersionDto("4.2", ".0");
    private static final DatabaseVersionDto V4_2_1 = new DatabaseVersionDto("4.2", ".1");
    private static final DatabaseVersionDto V5_0_0 = new DatabaseVersionDto("5.0", ".0");
    private static final DatabaseVersionDto V5_0_3 = new DatabaseVersionDto("5.0", ".3");
    private static final DatabaseVersionDto V5_0_4 = new DatabaseVersionDto("5.0", ".4");
    private static final DatabaseVersionDto V5_1_0 = new DatabaseVersionDto("5.1", ".0");
    private static final DatabaseVersionDto V5_2_0 = new DatabaseVersionDto("5.2", ".0");
    private static final DatabaseVersionDto V5_2_1 = new DatabaseVersionDto("5.2", ".1");
    private static final DatabaseVersionDto V5_2_2 = new DatabaseVersionDto("5.2", ".2");
    private static final DatabaseVersionDto V5_3_0 = new DatabaseVersionDto("5.3", ".0");
    private static final DatabaseVersionDto V5_3_1 = new DatabaseVersionDto("5.3", ".1");
    private static final DatabaseVersionDto V5_3_2 = new DatabaseVersionDto("5.3", ".2");
    private static final DatabaseVersionDto V5_4_0 = new DatabaseVersionDto("5.4", ".0");
    private static final DatabaseVersionDto V5_4_1 = new DatabaseVersionDto("5.4", ".1");
    private static final DatabaseVersionDto V5_4_2 = new DatabaseVersionDto("5.4", ".2");
    private static final DatabaseVersionDto V5_4_4 = new DatabaseVersionDto("5.4", ".4");
    private static final DatabaseVersionDto V5_4_5 = new DatabaseVersionDto("5.4", ".5");
    private static final DatabaseVersionDto V5_5_0 = new DatabaseVersionDto("5.5", ".0");
    private static final DatabaseVersionDto V5_5_1 = new DatabaseVersionDto("5.5", ".1");
    private static final DatabaseVersionDto V5_5_2 = new DatabaseVersionDto("5.5", ".2");
    private static final DatabaseVersionDto V5_6_0 = new DatabaseVersionDto("5.6", ".0");
    private static final DatabaseVersionDto V5_6_1 = new DatabaseVersionDto("5.6", ".1");
    private static final DatabaseVersionDto V5_7_0 = new DatabaseVersionDto("5.7", ".0");
    private static final DatabaseVersionDto V5_8_0 = new DatabaseVersionDto("5.8", ".0");
    private static final DatabaseVersionDto V6_0_0 = new DatabaseVersionDto("6.0", ".0");

    
    static {
        // Each target version gets one script. A target that the constructor adds but that is not
        // registered here would end up in upgradeScripts with a null file name.
        scriptMap.put(V4_1_0, "upgradeto41.txt");
        scriptMap.put(V4_1_1, "upgradeto411.txt");
        scriptMap.put(V4_2_0, "upgradeto42.txt");
        scriptMap.put(V4_2_1, "upgradeto421.txt");
        scriptMap.put(V5_0_0, "upgradeto50.txt");
        scriptMap.put(V5_0_3, "upgradeto503.txt");
        scriptMap.put(V5_0_4, "upgradeto504.txt");
        scriptMap.put(V5_1_0, "upgradeto51.txt");
        scriptMap.put(V5_2_0, "upgradeto512.txt");
        scriptMap.put(V5_2_1, "upgradeto521.txt");
        scriptMap.put(V5_2_2, "upgradeto522.txt");
        scriptMap.put(V5_3_0, "upgradeto530.txt");
        scriptMap.put(V5_3_1, "upgradeto531.txt");
        scriptMap.put(V5_3_2, "upgradeto532.txt");
        scriptMap.put(V5_4_0, "upgradeto540.txt");
        scriptMap.put(V5_4_1, "upgradeto541.txt");
        scriptMap.put(V5_4_2, "upgradeto542.txt");
        scriptMap.put(V5_4_4, "upgradeto544.txt");
        scriptMap.put(V5_4_5, "upgradeto545.txt");
        scriptMap.put(V5_5_0, "upgradeto550.txt");
        scriptMap.put(V5_5_1, "upgradeto551.txt");
        scriptMap.put(V5_5_2, "upgradeto552.txt");
        scriptMap.put(V5_6_0, "upgradeto560.txt");
        scriptMap.put(V5_6_1, "upgradeto561.txt");
        scriptMap.put(V5_7_0, "upgradeto570.txt");
        scriptMap.put(V5_8_0, "upgradeto580.txt");
        scriptMap.put(V6_0_0, "upgradeto600.txt");
    }
    
    /**
     * Scripts this instance must run. LinkedHashMap keeps them in the order the constructor added
     * them, which runs from the oldest target to the newest.
     */
    private Map<DatabaseVersionDto, String> upgradeScripts = new LinkedHashMap<DatabaseVersionDto, String>();
    
    /**
     * Final value is set by the last statement of the constructor from the source version alone.
     */
    private boolean recryptAllUserPasswords = false;

    public DataUpgrade(DatabaseVersionDto version) {
        // defaultString turns a null major or minor into an empty string. A missing part then
        // matches none of the version tests below, so it yields no scripts instead of a
        // NullPointerException.
        String databaseMajorVersion = StringUtils.defaultString(version.getMajor());
        String databaseMinorVersion = StringUtils.defaultString(version.getMinor());
        
        // Unlike the other flags, this one matches any major that starts with "4.", so every 4.x
        // database takes the whole path from 5.0.0 onward.
        boolean isUpgradingFrom_4_x = databaseMajorVersion.startsWith("4.");
        boolean isUpgradingFrom_4_0 = "4.0".equals(databaseMajorVersion);
        boolean isUpgradingFrom_4_1 = "4.1".equals(databaseMajorVersion);
        boolean isUpgradingFrom_4_2 = "4.2".equals(databaseMajorVersion);
        boolean isUpgradingFrom_5_0 = "5.0".equals(databaseMajorVersion);
        boolean isUpgradingFrom_5_1 = "5.1".equals(databaseMajorVersion);
        boolean isUpgradingFrom_5_2 = "5.2".equals(databaseMajorVersion);
        boolean isUpgradingFrom_5_3 = "5.3".equals(databaseMajorVersion);
        boolean isUpgradingFrom_5_4 = "5.4".equals(databaseMajorVersion);
        boolean isUpgradingFrom_5_5 = "5.5".equals(databaseMajorVersion);
        boolean isUpgradingFrom_5_6 = "5.6".equals(databaseMajorVersion);
        boolean isUpgradingFrom_5_7 = "5.7".equals(databaseMajorVersion);
        boolean isUpgradingFrom_5_8 = "5.8".equals(databaseMajorVersion);

        //FROM 4.0.0 to 4.1.0
        if(isUpgradingFrom_4_0) {
            addScript(V4_1_0);
        }

        //FROM 4.1.* to 4.1.1 & 4.2.0
        if(isUpgradingFrom_4_1 || isUpgradingFrom_4_0) {
            addScript(V4_1_1);
            addScript(V4_2_0);
        }

        //FROM 4.2.0 to 4.2.1
        if((isUpgradingFrom_4_2 && databaseMinorVersion.equals(".0")) || isUpgradingFrom_4_1 || isUpgradingFrom_4_0) {
            // Only this test compares the minor with equals rather than startsWith, so a 4.2
            // database qualifies only when its minor is exactly ".0".
            addScript(V4_2_1);
        }

        //FROM 4.2.* to 5.0.0
        if(isUpgradingFrom_4_x) {
            addScript(V5_0_0);
        }

        //FROM 5.0.0 - 5.0.2 to 5.0.3
        if(isUpgradingFrom_4_x
            || (isUpgradingFrom_5_0 && (databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1") || databaseMinorVersion.startsWith(".2")))) {

            // Minors are tested by prefix. From 5.0 with minor ".1", both 5.0.3 and 5.0.4 are
            // added. Minor ".3" fails this test and is picked up only by the next one, which
            // accepts ".3" exactly.
            addScript(V5_0_3);
        }

        //FROM 5.0.0 - 5.0.3 to 5.0.4
        if(isUpgradingFrom_4_x
            || (isUpgradingFrom_5_0 && (
                databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1") || databaseMinorVersion.startsWith(".2") || databaseMinorVersion.equals(".3")) )) {
            addScript(V5_0_4);
        }
        
        //FROM 4.2.* to 5.1.*
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0) {
            addScript(V5_1_0);
        }

        //FROM 5.0.* to 5.1.0: we need to update password hashes
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || (isUpgradingFrom_5_1 && databaseMinorVersion.startsWith(".0"))) {
            recryptAllUserPasswords = true;
        }
        
        //FROM 5.1.0 or 5.1.1 to 5.1.2
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || (isUpgradingFrom_5_1 && (databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1")))) {
            addScript(V5_2_0);
        }
        
        //FROM 5.1.* or 5.2.0 to 5.2.1
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || (isUpgradingFrom_5_2 && databaseMinorVersion.startsWith(".0"))) {
            addScript(V5_2_1);
        }
        
        //FROM 5.1.* or 5.2.* to 5.2.2
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || (isUpgradingFrom_5_2 && (databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1")))) {
            addScript(V5_2_2);
        }
        
        //FROM 5.2.* to 5.3.0
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || (isUpgradingFrom_5_3 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC")) )) {
            // A 5.3 database takes this step only when its minor starts with ".M" or ".RC". A 5.3
            // minor starting with ".0" is treated as already past it and begins at 5.3.1.
            addScript(V5_3_0);
        }
        
        //FROM 5.2.* or 5.3.M to 5.3.1 
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || (isUpgradingFrom_5_3 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0")) )) {
            addScript(V5_3_1);
        }
        
        //FROM 5.2.* or 5.3.M to 5.3.2 
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || (isUpgradingFrom_5_3 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC")|| databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1")) )) {
            addScript(V5_3_2);
        }
        
        //FROM 5.3.* to 5.4.0
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3) {
            // From here on any 5.3 minor qualifies, so a 5.3 database always receives 5.4.0 and
            // every later step. A 5.3 minor starting with ".2" receives none of the 5.3.x scripts.
            addScript(V5_4_0);
        }
        
        //FROM 5.3.* or 5.4.M to 5.4.1
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || (isUpgradingFrom_5_4 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC")|| databaseMinorVersion.startsWith(".0")) )) {
            addScript(V5_4_1);
        }
        
        //FROM 5.3.* or 5.4.M to 5.4.2 
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || (isUpgradingFrom_5_4 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1")) )) {
            addScript(V5_4_2);
        }
        
        //FROM 5.3.* or 5.4.M to 5.4.4 
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || (isUpgradingFrom_5_4 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC")|| databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1") || databaseMinorVersion.startsWith(".2") || databaseMinorVersion.startsWith(".3")) )) {
            // Example: major "5.4" with minor ".3" fails the 5.4.1 and 5.4.2 tests but passes this
            // one. Its map becomes 5.4.4, 5.4.5, 5.5.0, 5.5.1, 5.5.2, 5.6.0, 5.6.1, 5.7.0, 5.8.0
            // and 6.0.0, in that order.
            addScript(V5_4_4);
        }
        
        //FROM 5.3.* or 5.4.M to 5.4.5 
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || (isUpgradingFrom_5_4 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC")|| databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1") || databaseMinorVersion.startsWith(".2") || databaseMinorVersion.startsWith(".3") || databaseMinorVersion.startsWith(".4")) )) {
            addScript(V5_4_5);
        }
        
        //FROM 5.4.* to 5.5.0
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4) {
            addScript(V5_5_0);
        }
        
        //FROM 5.4.* or 5.5.M to 5.5.1
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || (isUpgradingFrom_5_5 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0")) )) {
            addScript(V5_5_1);
        }
        
        //FROM 5.4.* or 5.5.M to 5.5.2
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || (isUpgradingFrom_5_5 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1")) )) {
            addScript(V5_5_2);
        }
        
        //FROM 5.4.* or 5.5.* to 5.6.0
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5) {
            addScript(V5_6_0);
        }
        
        //FROM 5.5.* or 5.6.M to 5.6.1
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || (isUpgradingFrom_5_6 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0")) )) {
            addScript(V5_6_1);
        }
        
        //FROM 5.5.*, 5.6.* to 5.7.0
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6) {
            addScript(V5_7_0);
        }
        
        //FROM 5.5.*, 5.6.*,5.7.* to 5.8.0
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6 || isUpgradingFrom_5_7) {
            addScript(V5_8_0);
        }
        
        //FROM 5.5.*, 5.6.*,5.7.*,5.8.* to 6.0.0
        if(isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6 || isUpgradingFrom_5_7 || isUpgradingFrom_5_8) {
            // Every recognised major from 4.x through 5.8 ends with this step. A major of "5.8"
            // gets this script alone. Any other major, such as "6.0" or an empty one, gets an
            // empty map.
            addScript(V6_0_0);
        }
        
        // The flag is true for any 4.x or 5.0 source, and for 5.1 only when the minor starts with
        // ".0". Every other source, unknown ones included, leaves it false.
        recryptAllUserPasswords = isUpgradingFrom_4_x || isUpgradingFrom_5_0 || (isUpgradingFrom_5_1 && databaseMinorVersion.startsWith(".0"));
    }

    protected void addScript(DatabaseVersionDto key) {
        // Stores the file name registered for the version in this instance's ordered map, or null
        // if none is registered. The method is protected, so subclasses can call it too. A
        // repeated key keeps its first position in the map.
        upgradeScripts.put(key, scriptMap.get(key));
    }
    
    public boolean isRecryptAllUserPasswords() {
        return recryptAllUserPasswords;
    }
    
    public Map<DatabaseVersionDto, String> getUpgradeScripts() {
        // Returns the instance's own map rather than a copy, so a caller's changes show up in
        // later calls.
        return upgradeScripts;
    }
}

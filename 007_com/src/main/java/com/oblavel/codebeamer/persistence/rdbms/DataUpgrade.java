/*
 * Works out, from a database's current version, which data upgrade scripts it needs and whether
 * all user passwords must be re-encrypted. A static table links each known target version to a
 * script file name. The constructor compares the given major string and minor suffix against a
 * chain of conditions, one per target version in ascending order. It copies each matching entry
 * from the table into an insertion-ordered map. Callers build one instance per version, then read
 * that ordered map and the recrypt flag; no script is run here.
 */
package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.persistence.dto.DatabaseVersionDto;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Contains the DB version dependent data upgrades.
 */
public class DataUpgrade {

	/**
	 * Static table from each known target version to the name of its script file. The static
	 * initializer below fills it once, when the class is initialised, so it is complete before any
	 * constructor runs. It is shared by all instances and only read by addScript. Every version
	 * constant declared below has an entry here.
	 */
	protected static final Map<DatabaseVersionDto, String> scriptMap = new HashMap<>();
	/**
	 * Each version is a pair of a major string such as "4.1" and a minor suffix that keeps its
	 * leading separator, such as ".0". The constructor compares a database's own major and minor
	 * in the same form, so a stored minor of ".0" matches but "0" would not.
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
	/**
	 * This minor uses a dash, "-RC1", unlike the dot form of the others. The condition guarding
	 * V6_1_A tests for this exact string to tell a 6.1 RC1 database from later 6.1 builds.
	 */
	private static final DatabaseVersionDto V6_1_0 = new DatabaseVersionDto("6.1", "-RC1");
	/**
	 * Second 6.1 step, keyed by the minor ".RC2". It is applied to databases below 6.1 and to 6.1
	 * databases whose minor starts with ".M" or equals "-RC1".
	 */
	private static final DatabaseVersionDto V6_1_A = new DatabaseVersionDto("6.1", ".RC2");

	private static final DatabaseVersionDto V7_0_1 = new DatabaseVersionDto("7.0", ".1");
	private static final DatabaseVersionDto V7_1_0 = new DatabaseVersionDto("7.1", ".0");
	private static final DatabaseVersionDto V7_2_1 = new DatabaseVersionDto("7.2", ".1");
	private static final DatabaseVersionDto V7_3_0 = new DatabaseVersionDto("7.3", ".0");
	private static final DatabaseVersionDto V7_3_1 = new DatabaseVersionDto("7.3", ".1");
	private static final DatabaseVersionDto V7_3_2 = new DatabaseVersionDto("7.3", ".2");
	private static final DatabaseVersionDto V7_4_0 = new DatabaseVersionDto("7.4", ".0");
	private static final DatabaseVersionDto V7_6_0 = new DatabaseVersionDto("7.6", ".0");
	private static final DatabaseVersionDto V7_6_1 = new DatabaseVersionDto("7.6", ".1");
	private static final DatabaseVersionDto V7_7_0 = new DatabaseVersionDto("7.7", ".0");
	private static final DatabaseVersionDto V7_7_1 = new DatabaseVersionDto("7.7", ".1");
	private static final DatabaseVersionDto V7_7_2 = new DatabaseVersionDto("7.7", ".2");
	/**
	 * A four-part step whose minor is ".2.2". It sits between V7_7_2 and V7_7_3, both in this
	 * table and in the constructor's order.
	 */
	private static final DatabaseVersionDto V7_7_2_2 = new DatabaseVersionDto("7.7", ".2.2");
	private static final DatabaseVersionDto V7_7_3 = new DatabaseVersionDto("7.7", ".3");

	private static final DatabaseVersionDto V7_8_0 = new DatabaseVersionDto("7.8", ".0");
	private static final DatabaseVersionDto V7_8_1 = new DatabaseVersionDto("7.8", ".1");

	private static final DatabaseVersionDto V8_0_0 = new DatabaseVersionDto("8.0", ".0");
	private static final DatabaseVersionDto V8_0_1 = new DatabaseVersionDto("8.0", ".1");
	private static final DatabaseVersionDto V8_1_0 = new DatabaseVersionDto("8.1", ".0");
	private static final DatabaseVersionDto V8_1_1 = new DatabaseVersionDto("8.1", ".1");
	private static final DatabaseVersionDto V8_2_2 = new DatabaseVersionDto("8.2", ".2");
	private static final DatabaseVersionDto V8_3_0 = new DatabaseVersionDto("8.3", ".0");

	private static final DatabaseVersionDto V9_1_0 = new DatabaseVersionDto("9.1", ".0");
	private static final DatabaseVersionDto V9_2_0 = new DatabaseVersionDto("9.2", ".0");
	private static final DatabaseVersionDto V9_3_0 = new DatabaseVersionDto("9.3", ".0");

	static {
		// The order of puts into this HashMap has no effect on iteration. The order in which
		// scripts are applied comes only from the sequence of addScript calls in the constructor.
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
		scriptMap.put(V6_1_0, "upgradeto610.txt");
		scriptMap.put(V6_1_A, "upgradeto6101.txt");

		scriptMap.put(V7_0_1, "upgradeto701.txt");
		scriptMap.put(V7_1_0, "upgradeto710.txt");
		scriptMap.put(V7_2_1, "upgradeto721.txt");
		scriptMap.put(V7_3_0, "upgradeto730.txt");
		scriptMap.put(V7_3_1, "upgradeto731.txt");
		scriptMap.put(V7_3_2, "upgradeto732.txt");
		scriptMap.put(V7_4_0, "upgradeto740.txt");
		scriptMap.put(V7_6_0, "upgradeto760.txt");
		scriptMap.put(V7_6_1, "upgradeto761.txt");
		scriptMap.put(V7_7_0, "upgradeto770.txt");
		scriptMap.put(V7_7_1, "upgradeto771.txt");
		scriptMap.put(V7_7_2, "upgradeto772.txt");
		scriptMap.put(V7_7_2_2, "upgradeto7722.txt");
		scriptMap.put(V7_7_3, "upgradeto773.txt");

		scriptMap.put(V7_8_0, "upgradeto780.txt");
		scriptMap.put(V7_8_1, "upgradeto781.txt");

		scriptMap.put(V8_0_0, "upgradeto800.txt");
		scriptMap.put(V8_0_1, "upgradeto801.txt");
		scriptMap.put(V8_1_0, "upgradeto810.txt");
		scriptMap.put(V8_1_1, "upgradeto811.txt");
		scriptMap.put(V8_2_2, "upgradeto822.txt");
		scriptMap.put(V8_3_0, "upgradeto830.txt");

		scriptMap.put(V9_1_0, "upgradeto910.txt");
		scriptMap.put(V9_2_0, "upgradeto920.txt");
		scriptMap.put(V9_3_0, "upgradeto930.txt");
	}

	/**
	 * Scripts chosen for this database, mapped from version to file name. A LinkedHashMap keeps
	 * the order of addScript calls, and the constructor makes those calls in ascending version
	 * order, so iterating the map yields the steps oldest first. The map stays empty when the
	 * version matches no condition.
	 */
	private Map<DatabaseVersionDto, String> upgradeScripts = new LinkedHashMap<>();
	/**
	 * Set by the constructor in two stages and not changed afterwards. It stays false for an
	 * unknown major and for any 8.x or 9.x major.
	 */
	private boolean recryptAllUserPasswords = false;

	/**
	 * Builds the ordered script list for the given current database version. The version itself
	 * must be non-null because its getters are called directly, but its major and minor may be
	 * null. Each if block below stands for one target version and lists every starting point that
	 * still needs that step. For example, ("5.4", ".3") skips V5_4_1 and V5_4_2, then adds V5_4_4,
	 * V5_4_5 and every later step through V9_3_0, and it also sets the recrypt flag.
	 */
	public DataUpgrade(DatabaseVersionDto version) {
		// defaultString turns a null major or minor into "", so no comparison below meets null. An
		// empty major matches no flag, which leaves no scripts and the recrypt flag false.
		String databaseMajorVersion = StringUtils.defaultString(version.getMajor());
		String databaseMinorVersion = StringUtils.defaultString(version.getMinor());


		// True for any major beginning with "4.". Every 4.x major therefore takes every step from
		// V5_0_0 onward; the exact 4.0, 4.1 and 4.2 flags below only choose among the earlier 4.x
		// steps.
		boolean isUpgradingFrom_4_x =databaseMajorVersion.startsWith("4.");
		// Each remaining flag is an exact match on the major alone. The minor is tested separately
		// inside the conditions, so a flag is true for every build of its major line.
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

		boolean isUpgradingFrom_6_0 = "6.0".equals(databaseMajorVersion);
		boolean isUpgradingFrom_6_1 = "6.1".equals(databaseMajorVersion);

		boolean isUpgradingFrom_7_0 = "7.0".equals(databaseMajorVersion);
		boolean isUpgradingFrom_7_1 = "7.1".equals(databaseMajorVersion);
		boolean isUpgradingFrom_7_2 = "7.2".equals(databaseMajorVersion);
		boolean isUpgradingFrom_7_3 = "7.3".equals(databaseMajorVersion);
		boolean isUpgradingFrom_7_4 = "7.4".equals(databaseMajorVersion);
		// The script table has no 7.5 entry. This flag only makes a 7.5 database take the steps
		// from V7_6_0 on.
		boolean isUpgradingFrom_7_5 = "7.5".equals(databaseMajorVersion);
		boolean isUpgradingFrom_7_6 = "7.6".equals(databaseMajorVersion);
		boolean isUpgradingFrom_7_7 = "7.7".equals(databaseMajorVersion);
		boolean isUpgradingFrom_7_8 = "7.8".equals(databaseMajorVersion);
		// 7.9 likewise has no script of its own; a 7.9 database first matches at V8_0_0.
		boolean isUpgradingFrom_7_9 = "7.9".equals(databaseMajorVersion);

		boolean isUpgradingFrom_8_0 = "8.0".equals(databaseMajorVersion);
		boolean isUpgradingFrom_8_1 = "8.1".equals(databaseMajorVersion);
		boolean isUpgradingFrom_8_2 = "8.2".equals(databaseMajorVersion);
		boolean isUpgradingFrom_8_3 = "8.3".equals(databaseMajorVersion);
		// 9.0 has no script of its own either and first matches at V9_1_0. A "9.3" major matches
		// only the last step, and only for the listed pre-release minors.
		boolean isUpgradingFrom_9_0 = "9.0".equals(databaseMajorVersion);
		boolean isUpgradingFrom_9_1 = "9.1".equals(databaseMajorVersion);
		boolean isUpgradingFrom_9_2 = "9.2".equals(databaseMajorVersion);
		boolean isUpgradingFrom_9_3 = "9.3".equals(databaseMajorVersion);


		// Only a 4.0 database needs the 4.1.0 step. Every 4.x database then continues through the
		// whole chain, so ("4.0", any minor) ends up with every script in the table, from V4_1_0
		// through V9_3_0.
		if (isUpgradingFrom_4_0) {
			addScript(V4_1_0);
		}

		// 4.0 and 4.1 databases both need 4.1.1 and 4.2.0. The minor is not looked at here, so
		// ("4.1", ".1") also gets V4_1_1.
		if (isUpgradingFrom_4_1 || isUpgradingFrom_4_0) {
			addScript(V4_1_1);
			addScript(V4_2_0);
		}
		// A 4.2 database needs 4.2.1 only when its minor is exactly ".0". For example, ("4.2",
		// ".0") gets V4_2_1 first, while ("4.2", ".1") skips it and starts at V5_0_0.
		if ((isUpgradingFrom_4_2 && databaseMinorVersion.equals(".0")) ||
				isUpgradingFrom_4_1 || isUpgradingFrom_4_0) {
			addScript(V4_2_1);
		}
		if (isUpgradingFrom_4_x) {
			addScript(V5_0_0);
		}

		// From 5.0 onward the minor is matched by prefix. A 5.0 database whose minor begins with
		// ".0", ".1" or ".2" still needs 5.0.3. Because startsWith is used, any longer minor that
		// begins with one of those strings matches too.
		if (isUpgradingFrom_4_x || (isUpgradingFrom_5_0 && (databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1") || databaseMinorVersion.startsWith(".2")))) {
			addScript(V5_0_3);
		}

		// ".3" is added here as an exact match. So ("5.0", ".3") gets V5_0_4 but not V5_0_3, and
		// ("5.0", ".4") gets neither and starts at V5_1_0.
		if (isUpgradingFrom_4_x || (isUpgradingFrom_5_0 && (databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1") || databaseMinorVersion.startsWith(".2") || databaseMinorVersion.equals(".3")))) {
			addScript(V5_0_4);
		}
		// Any 5.0 build needs 5.1.0, whatever its minor.
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0) {
			addScript(V5_1_0);
		}

		// First stage of the password flag: it is set for 4.x, for any 5.0, and for 5.1 builds
		// whose minor starts with ".0". It is ORed with the later majors at the end of the
		// constructor. A ("5.1", ".1") database takes V5_2_0 onward yet ends with the flag false,
		// because that final stage starts at 5.2.
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || (isUpgradingFrom_5_1 && databaseMinorVersion.startsWith(".0"))) {
			recryptAllUserPasswords = true;
		}
		// A 5.1 database needs 5.2.0 when its minor starts with ".0" or ".1". Other 5.1 minors
		// start at V5_2_1, which takes any 5.1 build.
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || (isUpgradingFrom_5_1 && (databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1")))) {
			addScript(V5_2_0);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || (isUpgradingFrom_5_2 && (databaseMinorVersion.startsWith(".0")))) {
			addScript(V5_2_1);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || (isUpgradingFrom_5_2 && (databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1")))) {
			addScript(V5_2_2);
		}
		// The 5.3 starting points here are pre-releases. A minor starting with ".M" or ".RC" still
		// needs 5.3.0, while ("5.3", ".0") starts at V5_3_1 and ("5.3", ".1") at V5_3_2. The same
		// pattern recurs for later lines, placing milestone and release-candidate builds before
		// the ".0" release.
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || (isUpgradingFrom_5_3 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC")))) {
			addScript(V5_3_0);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || (isUpgradingFrom_5_3 &&
				(databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0")))) {
			addScript(V5_3_1);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || (isUpgradingFrom_5_3 &&
				(databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1")))) {
			addScript(V5_3_2);
		}
		// Any 5.3 build, released or not, needs 5.4.0. The next steps then narrow the 5.4 minors
		// one at a time.
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3) {
			addScript(V5_4_0);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 ||
				(isUpgradingFrom_5_4 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0")))) {
			addScript(V5_4_1);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 ||
				(isUpgradingFrom_5_4 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1")))) {
			addScript(V5_4_2);
		}
		// There is no 5.4.3 script, so this step also takes 5.4 minors starting with ".2" or ".3".
		// For example, ("5.4", ".3") enters the chain here.
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 ||
				(isUpgradingFrom_5_4 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1") ||
						databaseMinorVersion.startsWith(".2") || databaseMinorVersion.startsWith(".3")))) {
			addScript(V5_4_4);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 ||
				(isUpgradingFrom_5_4 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1") ||
						databaseMinorVersion.startsWith(".2") || databaseMinorVersion.startsWith(".3") || databaseMinorVersion.startsWith(".4")))) {
			addScript(V5_4_5);
		}

		// From here on, each step whose minor is ".0" includes every build of the lower majors and
		// no build of its own major. The minor-specific steps in between handle the builds inside
		// a major line.
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4) {
			addScript(V5_5_0);
		}

		// 5.5 builds with a minor starting with ".M", ".RC" or ".0" need 5.5.1. The next block
		// adds ".1" for 5.5.2.
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 ||
				(isUpgradingFrom_5_5 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0")))) {
			addScript(V5_5_1);
		}

		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 ||
				(isUpgradingFrom_5_5 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1")))) {
			addScript(V5_5_2);
		}

		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5) {
			addScript(V5_6_0);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 ||
				(isUpgradingFrom_5_6 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0")))) {
			addScript(V5_6_1);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6) {
			addScript(V5_7_0);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6 || isUpgradingFrom_5_7) {
			addScript(V5_8_0);
		}
		// No 6.0 flag is tested here, so any 6.0 build starts at V6_1_0.
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8) {
			addScript(V6_0_0);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0) {
			addScript(V6_1_0);
		}
		// Only a 6.1 minor starting with ".M", or equal to "-RC1", still needs the RC2 step.
		// ("6.1", ".RC2") and every other 6.1 minor continue at V7_0_1.
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || (isUpgradingFrom_6_1 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.equals("-RC1")))) {
			addScript(V6_1_A);
		}
		// Here a released 7.0 minor must equal ".0" rather than merely start with it. So ("7.0",
		// ".0") gets V7_0_1, while other released 7.0 minors start at V7_1_0. The 7.2.1 step below
		// tests 7.2 the same way.
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 ||
				(isUpgradingFrom_7_0 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.equals(".0")))) {
			addScript(V7_0_1);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0) {
			addScript(V7_1_0);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 ||
				(isUpgradingFrom_7_2 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.equals(".0")))) {
			addScript(V7_2_1);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2) {
			addScript(V7_3_0);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 ||
				(isUpgradingFrom_7_3 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0")))) {
			addScript(V7_3_1);
		}
		// Besides 7.3 builds below ".2", this step also takes 7.4 builds whose minor starts with
		// ".M", ".RC" or ".0". The V7_4_0 block that follows stops at 7.3, so such a 7.4 database
		// gets V7_3_2 and then resumes at V7_6_0.
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 ||
				(isUpgradingFrom_7_3 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1"))) ||
				(isUpgradingFrom_7_4 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0")))) {
			addScript(V7_3_2);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3) {
			addScript(V7_4_0);
		}
		// 7.4 and 7.5 builds both lead straight to 7.6.0.
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4 || isUpgradingFrom_7_5) {
			addScript(V7_6_0);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4 || isUpgradingFrom_7_5 || (isUpgradingFrom_7_6 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0")))) {
			addScript(V7_6_1);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4 || isUpgradingFrom_7_5 || isUpgradingFrom_7_6) {
			addScript(V7_7_0);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4 || isUpgradingFrom_7_5 || isUpgradingFrom_7_6 || (isUpgradingFrom_7_7 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0")))) {
			addScript(V7_7_1);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4 || isUpgradingFrom_7_5 || isUpgradingFrom_7_6 || (isUpgradingFrom_7_7 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1")))) {
			addScript(V7_7_2);
		}
		// This step matches the 7.7 minors ".2", ".2.0" and ".2.1" exactly. A database at ("7.7",
		// ".2.2") skips it, but the next block's startsWith(".2") still gives it V7_7_3.
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4 || isUpgradingFrom_7_5 || isUpgradingFrom_7_6 || (isUpgradingFrom_7_7 && (
				databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1")
						|| databaseMinorVersion.equals(".2") || databaseMinorVersion.equals(".2.0") || databaseMinorVersion.equals(".2.1")))) {
			addScript(V7_7_2_2);
		}

		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4 || isUpgradingFrom_7_5 || isUpgradingFrom_7_6 || (isUpgradingFrom_7_7 && (
				databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1")
						|| databaseMinorVersion.startsWith(".2")))) {
			addScript(V7_7_3);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4 || isUpgradingFrom_7_5 || isUpgradingFrom_7_6 || isUpgradingFrom_7_7) {
			addScript(V7_8_0);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4 || isUpgradingFrom_7_5 || isUpgradingFrom_7_6 || isUpgradingFrom_7_7 || (isUpgradingFrom_7_8 && (
				databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0")))) {
			addScript(V7_8_1);
		}
		// 7.8 and 7.9 builds with any minor meet at 8.0.0. The 7.8.1 step above took only 7.8
		// minors starting with ".M", ".RC" or ".0".
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4 || isUpgradingFrom_7_5 || isUpgradingFrom_7_6 || isUpgradingFrom_7_7 || isUpgradingFrom_7_8 || isUpgradingFrom_7_9) {
			addScript(V8_0_0);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4 || isUpgradingFrom_7_5 || isUpgradingFrom_7_6 || isUpgradingFrom_7_7 || isUpgradingFrom_7_8 || isUpgradingFrom_7_9
				|| (isUpgradingFrom_8_0 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0")))) {
			addScript(V8_0_1);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4 || isUpgradingFrom_7_5 || isUpgradingFrom_7_6 || isUpgradingFrom_7_7 || isUpgradingFrom_7_8 || isUpgradingFrom_7_9 || isUpgradingFrom_8_0) {
			addScript(V8_1_0);
		}
		// 8.1 adds ".1-RC" to the pre-release prefixes, so a minor beginning with ".1-RC" still
		// needs 8.1.1. A plain ".1" matches none of these prefixes and starts at V8_2_2.
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4 || isUpgradingFrom_7_5 || isUpgradingFrom_7_6 || isUpgradingFrom_7_7 || isUpgradingFrom_7_8 || isUpgradingFrom_7_9 || isUpgradingFrom_8_0 ||
				(isUpgradingFrom_8_1 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".1-RC") || databaseMinorVersion.startsWith(".RC") || databaseMinorVersion.startsWith(".0")))) {
			addScript(V8_1_1);
		}
		// There is no 8.2.1 script, so 8.2 minors starting with ".1" join ".0" and the
		// pre-releases here. Any 8.2 build then needs 8.3.0.
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4 || isUpgradingFrom_7_5 || isUpgradingFrom_7_6 || isUpgradingFrom_7_7 || isUpgradingFrom_7_8 || isUpgradingFrom_7_9 || isUpgradingFrom_8_0
				|| isUpgradingFrom_8_1 || (isUpgradingFrom_8_2 && (databaseMinorVersion.startsWith(".M") || databaseMinorVersion.startsWith(".1-RC") || databaseMinorVersion.startsWith(".RC")
				|| databaseMinorVersion.startsWith(".0") || databaseMinorVersion.startsWith(".1")))) {
			addScript(V8_2_2);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4 || isUpgradingFrom_7_5 || isUpgradingFrom_7_6 || isUpgradingFrom_7_7 || isUpgradingFrom_7_8 || isUpgradingFrom_7_9 || isUpgradingFrom_8_0
				|| isUpgradingFrom_8_1 || isUpgradingFrom_8_2) {
			addScript(V8_3_0);
		}
		// 8.3 and 9.0 builds both go straight to 9.1.0.
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4 || isUpgradingFrom_7_5 || isUpgradingFrom_7_6 || isUpgradingFrom_7_7 || isUpgradingFrom_7_8 || isUpgradingFrom_7_9 || isUpgradingFrom_8_0
				|| isUpgradingFrom_8_1 || isUpgradingFrom_8_2 || isUpgradingFrom_8_3 || isUpgradingFrom_9_0) {
			addScript(V9_1_0);
		}
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4 || isUpgradingFrom_7_5 || isUpgradingFrom_7_6 || isUpgradingFrom_7_7 || isUpgradingFrom_7_8 || isUpgradingFrom_7_9 || isUpgradingFrom_8_0
				|| isUpgradingFrom_8_1 || isUpgradingFrom_8_2 || isUpgradingFrom_8_3 || isUpgradingFrom_9_0 || isUpgradingFrom_9_1) {
			addScript(V9_2_0);
		}
		// For 9.3 the minor must equal one of four pre-release strings. ("9.3", ".0") matches
		// nothing, so a database already at 9.3.0 gets an empty map. A ("9.2", ".0") database gets
		// only V9_3_0.
		if (isUpgradingFrom_4_x || isUpgradingFrom_5_0 || isUpgradingFrom_5_1 || isUpgradingFrom_5_2 || isUpgradingFrom_5_3 || isUpgradingFrom_5_4 || isUpgradingFrom_5_5 || isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7 || isUpgradingFrom_5_8 || isUpgradingFrom_6_0 || isUpgradingFrom_6_1 || isUpgradingFrom_7_0 || isUpgradingFrom_7_1 || isUpgradingFrom_7_2 || isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4 || isUpgradingFrom_7_5 || isUpgradingFrom_7_6 || isUpgradingFrom_7_7 || isUpgradingFrom_7_8 || isUpgradingFrom_7_9 || isUpgradingFrom_8_0
				|| isUpgradingFrom_8_1 || isUpgradingFrom_8_2 || isUpgradingFrom_8_3 || isUpgradingFrom_9_0 || isUpgradingFrom_9_1 || isUpgradingFrom_9_2
				|| (isUpgradingFrom_9_3 && (databaseMinorVersion.equals(".0-PRE1") || databaseMinorVersion.equals(".0-PRE2") || databaseMinorVersion.equals(".0-PRE3") || databaseMinorVersion.equals(".0-PRE4")))) {
			addScript(V9_3_0);
		}
		// Second stage of the password flag: any build of the majors 5.2 through 7.9 turns it on,
		// on top of the first stage. The 8.x and 9.x majors are not listed. For example, ("8.0",
		// ".0") gets scripts from V8_0_1 on with the flag left false.
		recryptAllUserPasswords = recryptAllUserPasswords || isUpgradingFrom_5_2
				|| isUpgradingFrom_5_3
				|| isUpgradingFrom_5_4
				|| isUpgradingFrom_5_5
				|| isUpgradingFrom_5_6
				|| isUpgradingFrom_5_7
				|| isUpgradingFrom_5_8
				|| isUpgradingFrom_6_0
				|| isUpgradingFrom_6_1
				|| isUpgradingFrom_7_0
				|| isUpgradingFrom_7_1
				|| isUpgradingFrom_7_2
				|| isUpgradingFrom_7_3
				|| isUpgradingFrom_7_4
				|| isUpgradingFrom_7_5
				|| isUpgradingFrom_7_6
				|| isUpgradingFrom_7_7
				|| isUpgradingFrom_7_8
				|| isUpgradingFrom_7_9;
	}

	/**
	 * Adds the upgrade script of the given version to the map (version -> script name).
	 * @param key the version whose script is added
	 */
	protected void addScript(DatabaseVersionDto key) {
		// The constructor passes only constants that are keys of scriptMap, so each lookup it
		// causes finds a file name. If the same key were put twice, LinkedHashMap would keep its
		// first position and replace only the value. The constructor adds each key at most once,
		// so the order stays that of the calls.
		upgradeScripts.put(key, scriptMap.get(key));
	}
	/**
	 * Fixed once the constructor finishes. It is true for 4.x majors, for any 5.0, for 5.1 with a
	 * minor starting with ".0", and for every major from 5.2 to 7.9.
	 */
	public boolean isRecryptAllUserPasswords() {
		return recryptAllUserPasswords;
	}

	/**
	 * Returns the instance's own map, not a copy. Iteration gives scripts in ascending version
	 * order, and any change made through the returned map alters what later calls see.
	 */
	public Map<DatabaseVersionDto, String> getUpgradeScripts() {
		return upgradeScripts;
	}

}

/*
 * Holds sixty-seven composable lambdas as static instances, each built once, when the holder
 * object is first touched, and reused by every caller after that. Each field wraps one block
 * object from the MainActivityLambda family through composableLambdaInstance, with its own integer
 * key and the tracked flag off. The result is then cast to the function shape its callers invoke.
 * The first two fields take only the composer and change flags. The other sixty-five also take an
 * AnimatedContentScope and a NavBackStackEntry, the shape of a navigation destination's content.
 * Callers reach the fields through the internal getLambda_N accessors at the bottom, which return
 * the stored reference as it stands.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.navigation.NavBackStackEntry

/**
 * FunctionName silences the naming warnings for the underscored getLambda_N functions.
 * UNCHECKED_CAST silences the warning on every cast below, whose generic type arguments are erased
 * on the JVM and so cannot be checked at run time. The backquoted name lets the object's class
 * carry a dollar sign, which the JVM accepts in a class name.
 */
@Suppress("FunctionName", "UNCHECKED_CAST")
object `ComposableSingletons$MainActivityKt` {

    @JvmField
    var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(998155389, false, MainActivityLambda1) as Function2<Composer, Int, Unit>

    /**
     * Field numbers and block suffixes do not line up. This second field takes
     * MainActivityLambda12, and lambda_10 takes MainActivityLambda2. Every suffix from 1 to 67 is
     * passed to exactly one field, so when tracing a field to its block, read the block name on
     * its line rather than inferring it from the field number.
     */
    @JvmField
    var lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(1746655752, false, MainActivityLambda12) as Function2<Composer, Int, Unit>

    /**
     * This is the first of the sixty-five wider fields. The AnimatedContentScope receiver comes
     * first, then the NavBackStackEntry, then the composer and change flags. The cast checks only
     * that the instance is a Function4, because its type arguments are erased, so a block
     * expecting other parameters would fail when invoked rather than here.
     */
    @JvmField
    var lambda_3: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-1827952667, false, MainActivityLambda23) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    /**
     * The first argument to composableLambdaInstance is the key Compose uses to identify this
     * lambda's group during composition. No two fields in this object share a key.
     */
    @JvmField
    var lambda_4: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(1681557980, false, MainActivityLambda34) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    /**
     * The false argument turns tracking off, so the instance does not record which composition
     * scopes invoke it. Nothing inside this object ever replaces a block after initialization.
     */
    @JvmField
    var lambda_5: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(719932765, false, MainActivityLambda45) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    /**
     * These properties are declared var, so any code that can see them may reassign one. A
     * getLambda_N call returns whatever the field holds at that moment.
     */
    @JvmField
    var lambda_6: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-241692450, false, MainActivityLambda56) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    /**
     * Fields lambda_7 through lambda_9 take the three highest suffixes, MainActivityLambda65 to
     * MainActivityLambda67.
     */
    @JvmField
    var lambda_7: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-1203317665, false, MainActivityLambda65) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_8: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(2130024416, false, MainActivityLambda66) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_9: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(1168399201, false, MainActivityLambda67) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    /**
     * From here the suffix climbs by one per field, but it skips each value already used by
     * lambda_2 through lambda_6, so the gap to the field number shrinks by one at each skip. Here
     * 10 minus 8 gives MainActivityLambda2, and the gap of eight holds up to lambda_19 with 11.
     * Then lambda_20 takes 13, a gap of seven, because 12 belongs to lambda_2.
     */
    @JvmField
    var lambda_10: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(206773986, false, MainActivityLambda2) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_11: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-754851229, false, MainActivityLambda3) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_12: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-1716476444, false, MainActivityLambda4) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    /**
     * The gap of eight still holds here: 13 minus 8 gives MainActivityLambda5.
     */
    @JvmField
    var lambda_13: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(1397751760, false, MainActivityLambda5) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_14: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(436126545, false, MainActivityLambda6) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_15: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-525498670, false, MainActivityLambda7) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_16: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-1487123885, false, MainActivityLambda8) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_17: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(1846218196, false, MainActivityLambda9) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_18: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(884592981, false, MainActivityLambda10) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_19: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-77032234, false, MainActivityLambda11) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    /**
     * Suffix 12 is skipped because lambda_2 holds it, so from here the gap is seven: 20 minus 7
     * gives 13.
     */
    @JvmField
    var lambda_20: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-1038657449, false, MainActivityLambda13) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_21: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-2000282664, false, MainActivityLambda14) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_22: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(1333059417, false, MainActivityLambda15) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_23: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(1652141167, false, MainActivityLambda16) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_24: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(690515952, false, MainActivityLambda17) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_25: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-271109263, false, MainActivityLambda18) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_26: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-1232734478, false, MainActivityLambda19) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    /**
     * With the gap of seven, 27 minus 7 gives MainActivityLambda20, and the run reaches 22 at
     * lambda_29.
     */
    @JvmField
    var lambda_27: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(2100607603, false, MainActivityLambda20) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_28: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(1138982388, false, MainActivityLambda21) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_29: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(177357173, false, MainActivityLambda22) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    /**
     * Suffix 23 belongs to lambda_3, so the gap drops to six: 30 minus 6 gives 24.
     */
    @JvmField
    var lambda_30: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-784268042, false, MainActivityLambda24) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_31: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-1745893257, false, MainActivityLambda25) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_32: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(1587448824, false, MainActivityLambda26) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_33: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(1906530574, false, MainActivityLambda27) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_34: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(944905359, false, MainActivityLambda28) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_35: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-16719856, false, MainActivityLambda29) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_36: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-978345071, false, MainActivityLambda30) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_37: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-1939970286, false, MainActivityLambda31) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_38: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(1393371795, false, MainActivityLambda32) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_39: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(431746580, false, MainActivityLambda33) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    /**
     * Suffix 34 belongs to lambda_4, so the gap drops to five: 40 minus 5 gives 35.
     */
    @JvmField
    var lambda_40: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-529878635, false, MainActivityLambda35) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_41: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-1491503850, false, MainActivityLambda36) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_42: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(1841838231, false, MainActivityLambda37) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_43: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-2134047315, false, MainActivityLambda38) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_44: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(1199294766, false, MainActivityLambda39) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_45: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(237669551, false, MainActivityLambda40) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_46: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-723955664, false, MainActivityLambda41) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_47: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-1685580879, false, MainActivityLambda42) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_48: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(1647761202, false, MainActivityLambda43) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_49: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(686135987, false, MainActivityLambda44) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    /**
     * Suffix 45 belongs to lambda_5, so the gap drops to four: 50 minus 4 gives 46.
     */
    @JvmField
    var lambda_50: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-1237114443, false, MainActivityLambda46) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_51: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-1879657908, false, MainActivityLambda47) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_52: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(1453684173, false, MainActivityLambda48) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_53: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(492058958, false, MainActivityLambda49) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_54: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-469566257, false, MainActivityLambda50) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_55: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-1431191472, false, MainActivityLambda51) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_56: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(1902150609, false, MainActivityLambda52) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_57: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(940525394, false, MainActivityLambda53) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_58: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-21099821, false, MainActivityLambda54) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_59: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-982725036, false, MainActivityLambda55) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    /**
     * Suffix 56 belongs to lambda_6, so the gap drops to three: 60 minus 3 gives 57.
     */
    @JvmField
    var lambda_60: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-1944350251, false, MainActivityLambda57) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_61: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-1625268501, false, MainActivityLambda58) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_62: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(1708073580, false, MainActivityLambda59) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_63: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(746448365, false, MainActivityLambda60) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_64: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-215176850, false, MainActivityLambda61) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_65: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-1176802065, false, MainActivityLambda62) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    @JvmField
    var lambda_66: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(-2138427280, false, MainActivityLambda63) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    /**
     * This is the last field, and with the gap of three it takes 67 minus 3, MainActivityLambda64.
     * The run that started at lambda_10 has now covered suffixes 2 through 64, except the five
     * held by lambda_2 to lambda_6.
     */
    @JvmField
    var lambda_67: Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> = composableLambdaInstance(1194914801, false, MainActivityLambda64) as Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit>

    // Module-internal accessors; on the JVM their names carry the module suffix.
    internal fun getLambda_1() = lambda_1
    /**
     * Each accessor returns the field's current reference with no copy or caching. Its return type
     * is inferred from the field, so getLambda_1 and getLambda_2 return the two-parameter
     * Function2 shape.
     */
    internal fun getLambda_2() = lambda_2
    /**
     * From getLambda_3 onward the inferred return type is the four-parameter Function4 shape. A
     * caller must supply an AnimatedContentScope and a NavBackStackEntry before the composer and
     * change flags.
     */
    internal fun getLambda_3() = lambda_3
    internal fun getLambda_4() = lambda_4
    internal fun getLambda_5() = lambda_5
    internal fun getLambda_6() = lambda_6
    internal fun getLambda_7() = lambda_7
    internal fun getLambda_8() = lambda_8
    internal fun getLambda_9() = lambda_9
    /**
     * The return type is inferred from the field, so if a field's declared type changes, its
     * accessor's return type changes with it.
     */
    internal fun getLambda_10() = lambda_10
    internal fun getLambda_11() = lambda_11
    internal fun getLambda_12() = lambda_12
    internal fun getLambda_13() = lambda_13
    internal fun getLambda_14() = lambda_14
    internal fun getLambda_15() = lambda_15
    internal fun getLambda_16() = lambda_16
    internal fun getLambda_17() = lambda_17
    internal fun getLambda_18() = lambda_18
    internal fun getLambda_19() = lambda_19
    internal fun getLambda_20() = lambda_20
    internal fun getLambda_21() = lambda_21
    internal fun getLambda_22() = lambda_22
    internal fun getLambda_23() = lambda_23
    internal fun getLambda_24() = lambda_24
    internal fun getLambda_25() = lambda_25
    internal fun getLambda_26() = lambda_26
    internal fun getLambda_27() = lambda_27
    internal fun getLambda_28() = lambda_28
    internal fun getLambda_29() = lambda_29
    internal fun getLambda_30() = lambda_30
    internal fun getLambda_31() = lambda_31
    internal fun getLambda_32() = lambda_32
    internal fun getLambda_33() = lambda_33
    internal fun getLambda_34() = lambda_34
    /**
     * Accessors follow field order, not block order: getLambda_35 returns the field built from
     * MainActivityLambda29. To trace an accessor to its block, go through the field's declaration.
     */
    internal fun getLambda_35() = lambda_35
    internal fun getLambda_36() = lambda_36
    internal fun getLambda_37() = lambda_37
    internal fun getLambda_38() = lambda_38
    internal fun getLambda_39() = lambda_39
    internal fun getLambda_40() = lambda_40
    internal fun getLambda_41() = lambda_41
    internal fun getLambda_42() = lambda_42
    internal fun getLambda_43() = lambda_43
    internal fun getLambda_44() = lambda_44
    internal fun getLambda_45() = lambda_45
    internal fun getLambda_46() = lambda_46
    internal fun getLambda_47() = lambda_47
    internal fun getLambda_48() = lambda_48
    internal fun getLambda_49() = lambda_49
    internal fun getLambda_50() = lambda_50
    internal fun getLambda_51() = lambda_51
    internal fun getLambda_52() = lambda_52
    internal fun getLambda_53() = lambda_53
    internal fun getLambda_54() = lambda_54
    internal fun getLambda_55() = lambda_55
    internal fun getLambda_56() = lambda_56
    internal fun getLambda_57() = lambda_57
    internal fun getLambda_58() = lambda_58
    internal fun getLambda_59() = lambda_59
    internal fun getLambda_60() = lambda_60
    internal fun getLambda_61() = lambda_61
    internal fun getLambda_62() = lambda_62
    internal fun getLambda_63() = lambda_63
    internal fun getLambda_64() = lambda_64
    internal fun getLambda_65() = lambda_65
    internal fun getLambda_66() = lambda_66
    /**
     * Accessors and fields match one to one: each of the sixty-seven fields has exactly one
     * getLambda_N, and no accessor refers to a field that is not declared above.
     */
    internal fun getLambda_67() = lambda_67
}

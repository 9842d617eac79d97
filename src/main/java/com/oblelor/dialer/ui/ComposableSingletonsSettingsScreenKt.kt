/*
 * Holds a fixed set of composable lambdas for the settings screen, each built once so that every
 * recomposition reuses the same instance instead of allocating a new one. Every field wraps a
 * block object, named ComposableSingletonsSettingsScreenKt followed by a number, through Compose's
 * composableLambdaInstance, passing a key and false for tracking. It then casts the result to the
 * function type its callers invoke. Three shapes occur: Function3 with a RowScope receiver,
 * Function3 with a ColumnScope receiver (only lambda_7 and lambda_37), and Function2 for lambdas
 * with no receiver. The object holds no mutable state, and all its fields are initialized
 * together, in declaration order, the first time any of them is read.
 */
package com.oblelor.dialer.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

// Singleton composable lambdas shared by the settings screen.
public object `ComposableSingletons$SettingsScreenKt` {

    /**
     * The first argument is the key Compose uses for the group it opens each time this lambda is
     * invoked. Changing it gives the lambda a new group identity, so anything remembered inside is
     * treated as new rather than carried over. The RowScope receiver means a caller can only
     * invoke it where a RowScope is in hand, such as inside the content of a Row.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1096207073,
        false,
        ComposableSingletonsSettingsScreenKt1
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The cast after composableLambdaInstance only fixes which invoke signature callers see. It
     * has to agree with the parameter list that ComposableSingletonsSettingsScreenKt16 expects,
     * here a RowScope, a Composer and an Int, so changing the block's shape means changing this
     * declared type with it.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -747687149,
        false,
        ComposableSingletonsSettingsScreenKt16
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * A Function2 of Composer and Int is the shape of a composable that takes no arguments. The
     * Composer is the one threaded through the current composition and the Int carries the
     * caller's change flags, so a caller passes both rather than calling it as a plain
     * zero-argument function.
     */
    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -997745268,
        false,
        ComposableSingletonsSettingsScreenKt27
    ) as Function2<Composer, Int, Unit>

    /**
     * Passing false as the second argument leaves the instance untracked: it does not record the
     * scopes that invoke it, so it cannot later invalidate them. That fits here because the block
     * given to each instance is fixed when the object initializes, and nothing in this object
     * replaces it afterwards.
     */
    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1899984587,
        false,
        ComposableSingletonsSettingsScreenKt38
    ) as Function2<Composer, Int, Unit>

    /**
     * Because the field holds one instance for the life of the process, a caller that passes
     * lambda_5 as a slot argument hands over the same reference on every recomposition. This lets
     * Compose see that argument as unchanged when it compares parameters.
     */
    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1357866132,
        false,
        ComposableSingletonsSettingsScreenKt49
    ) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
        320749555,
        false,
        ComposableSingletonsSettingsScreenKt60
    ) as Function2<Composer, Int, Unit>

    /**
     * lambda_7 is one of the two ColumnScope entries, the other being lambda_37. A caller needs a
     * ColumnScope receiver to invoke it, which in practice means passing it as the content of a
     * column-type layout. It cannot go into a RowScope slot without its declared type changing.
     */
    internal val lambda_7: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        -385383359,
        false,
        ComposableSingletonsSettingsScreenKt71
    ) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * A new entry follows the same steps as this one: choose a key, pass false, pass the block
     * object, then cast to the function type that matches the block's parameters. Putting it at
     * the end of the object keeps the initialization order of the existing fields unchanged.
     */
    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2108122406,
        false,
        ComposableSingletonsSettingsScreenKt82
    ) as Function2<Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1962690600,
        false,
        ComposableSingletonsSettingsScreenKt93
    ) as Function2<Composer, Int, Unit>

    /**
     * The numeric suffix of the block object does not follow the field number. lambda_1 takes Kt1,
     * lambda_2 takes Kt16, lambda_3 takes Kt27, and here lambda_10 takes Kt2. To find the block
     * behind a field, read its third argument rather than working it out from the field's name.
     */
    internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1061482145,
        false,
        ComposableSingletonsSettingsScreenKt2
    ) as Function2<Composer, Int, Unit>

    /**
     * The offset holds over a run: lambda_11 through lambda_15 take
     * ComposableSingletonsSettingsScreenKt7 through Kt11. Later runs shift again, so the gap
     * between field number and block suffix changes along the object.
     */
    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -342426528,
        false,
        ComposableSingletonsSettingsScreenKt7
    ) as Function2<Composer, Int, Unit>

    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1229289987,
        false,
        ComposableSingletonsSettingsScreenKt8
    ) as Function2<Composer, Int, Unit>

    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1892253861,
        false,
        ComposableSingletonsSettingsScreenKt9
    ) as Function2<Composer, Int, Unit>

    internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1578593198,
        false,
        ComposableSingletonsSettingsScreenKt10
    ) as Function2<Composer, Int, Unit>

    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(
        464728467,
        false,
        ComposableSingletonsSettingsScreenKt11
    ) as Function2<Composer, Int, Unit>

    /**
     * Reading any field, this one included, first triggers initialization of the whole object,
     * which builds all 103 instances in the order they are declared. A block object that read a
     * field of this object during its own setup, on the same thread, would see that field still
     * null.
     */
    internal val lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -757040603,
        false,
        ComposableSingletonsSettingsScreenKt12
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        690647478,
        false,
        ComposableSingletonsSettingsScreenKt13
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -677466223,
        false,
        ComposableSingletonsSettingsScreenKt14
    ) as Function2<Composer, Int, Unit>

    internal val lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(
        500692374,
        false,
        ComposableSingletonsSettingsScreenKt15
    ) as Function2<Composer, Int, Unit>

    /**
     * lambda_20 and lambda_21 are row-scoped and follow the receiver-less lambda_18 and lambda_19.
     * The field order here decides only the order of initialization. The order in which the screen
     * shows these lambdas is set by the code that reads each field.
     */
    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1739911076,
        false,
        ComposableSingletonsSettingsScreenKt17
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -2081069139,
        false,
        ComposableSingletonsSettingsScreenKt18
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * lambda_22 starts a run of ten receiver-less lambdas ending at lambda_31. Each can be passed
     * wherever a composable with no parameters is accepted, since it needs no scope from its
     * caller.
     */
    internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1716624072,
        false,
        ComposableSingletonsSettingsScreenKt19
    ) as Function2<Composer, Int, Unit>

    internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(
        687349223,
        false,
        ComposableSingletonsSettingsScreenKt20
    ) as Function2<Composer, Int, Unit>

    internal val lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1713926818,
        false,
        ComposableSingletonsSettingsScreenKt21
    ) as Function2<Composer, Int, Unit>

    internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1050018928,
        false,
        ComposableSingletonsSettingsScreenKt22
    ) as Function2<Composer, Int, Unit>

    internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1782096921,
        false,
        ComposableSingletonsSettingsScreenKt23
    ) as Function2<Composer, Int, Unit>

    internal val lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2035583656,
        false,
        ComposableSingletonsSettingsScreenKt24
    ) as Function2<Composer, Int, Unit>

    internal val lambda_28: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1558296937,
        false,
        ComposableSingletonsSettingsScreenKt25
    ) as Function2<Composer, Int, Unit>

    internal val lambda_29: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2096403647,
        false,
        ComposableSingletonsSettingsScreenKt26
    ) as Function2<Composer, Int, Unit>

    /**
     * Block Kt27 already backs lambda_3, so this field moves on to Kt28 and the run of consecutive
     * suffixes continues from there.
     */
    internal val lambda_30: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1534655759,
        false,
        ComposableSingletonsSettingsScreenKt28
    ) as Function2<Composer, Int, Unit>

    internal val lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1297460090,
        false,
        ComposableSingletonsSettingsScreenKt29
    ) as Function2<Composer, Int, Unit>

    internal val lambda_32: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -2114547982,
        false,
        ComposableSingletonsSettingsScreenKt30
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_33: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        163066947,
        false,
        ComposableSingletonsSettingsScreenKt31
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_34: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1776648542,
        false,
        ComposableSingletonsSettingsScreenKt32
    ) as Function2<Composer, Int, Unit>

    internal val lambda_35: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1524531235,
        false,
        ComposableSingletonsSettingsScreenKt33
    ) as Function2<Composer, Int, Unit>

    internal val lambda_36: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1813406951,
        false,
        ComposableSingletonsSettingsScreenKt34
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is the second ColumnScope entry. Like lambda_7, it is typed Function3 with ColumnScope
     * first, and that receiver position is the only thing that separates it from the RowScope
     * entries around it, which have the same number of parameters.
     */
    internal val lambda_37: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        866196202,
        false,
        ComposableSingletonsSettingsScreenKt35
    ) as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_38: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -612066602,
        false,
        ComposableSingletonsSettingsScreenKt36
    ) as Function2<Composer, Int, Unit>

    internal val lambda_39: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -971379152,
        false,
        ComposableSingletonsSettingsScreenKt37
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Block Kt38 already backs lambda_4, so lambda_40 skips to Kt39 while keeping the RowScope
     * shape of lambda_39 before it.
     */
    internal val lambda_40: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1470935807,
        false,
        ComposableSingletonsSettingsScreenKt39
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_41: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1136033124,
        false,
        ComposableSingletonsSettingsScreenKt40
    ) as Function2<Composer, Int, Unit>

    internal val lambda_42: Function2<Composer, Int, Unit> = composableLambdaInstance(
        158385723,
        false,
        ComposableSingletonsSettingsScreenKt41
    ) as Function2<Composer, Int, Unit>

    internal val lambda_43: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        779774480,
        false,
        ComposableSingletonsSettingsScreenKt42
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_44: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1692697826,
        false,
        ComposableSingletonsSettingsScreenKt43
    ) as Function2<Composer, Int, Unit>

    /**
     * lambda_45 begins nine row-scoped lambdas in a row, through lambda_53. All nine need the same
     * kind of receiver, so any of them can be handed to a RowScope slot, and swapping one for
     * another changes what is shown but not the call's types.
     */
    internal val lambda_45: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -685927791,
        false,
        ComposableSingletonsSettingsScreenKt44
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_46: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1244172461,
        false,
        ComposableSingletonsSettingsScreenKt45
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_47: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2053213777,
        false,
        ComposableSingletonsSettingsScreenKt46
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_48: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1872276358,
        false,
        ComposableSingletonsSettingsScreenKt47
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_49: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -700306285,
        false,
        ComposableSingletonsSettingsScreenKt48
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * lambda_49 takes block Kt48, and this field jumps to Kt50 because Kt49 already backs
     * lambda_5. The skip leaves the type unchanged: both neighbours are RowScope lambdas.
     */
    internal val lambda_50: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2029691993,
        false,
        ComposableSingletonsSettingsScreenKt50
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_51: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1636693048,
        false,
        ComposableSingletonsSettingsScreenKt51
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_52: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1205550427,
        false,
        ComposableSingletonsSettingsScreenKt52
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_53: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1356544502,
        false,
        ComposableSingletonsSettingsScreenKt53
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * lambda_54 breaks the row-scoped run with a receiver-less lambda, so it fits a slot that
     * calls its content without a scope, unlike lambda_53 just before it.
     */
    internal val lambda_54: Function2<Composer, Int, Unit> = composableLambdaInstance(
        105958673,
        false,
        ComposableSingletonsSettingsScreenKt54
    ) as Function2<Composer, Int, Unit>

    internal val lambda_55: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -2038097338,
        false,
        ComposableSingletonsSettingsScreenKt55
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_56: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -869901083,
        false,
        ComposableSingletonsSettingsScreenKt56
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_57: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -371344281,
        false,
        ComposableSingletonsSettingsScreenKt57
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_58: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2008840108,
        false,
        ComposableSingletonsSettingsScreenKt58
    ) as Function2<Composer, Int, Unit>

    internal val lambda_59: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2036848787,
        false,
        ComposableSingletonsSettingsScreenKt59
    ) as Function2<Composer, Int, Unit>

    /**
     * Block Kt60 already backs lambda_6, so lambda_60 takes Kt61. The key shows that small
     * positive values are used as well as large ones of either sign.
     */
    internal val lambda_60: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        8290809,
        false,
        ComposableSingletonsSettingsScreenKt61
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_61: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1309284672,
        false,
        ComposableSingletonsSettingsScreenKt62
    ) as Function2<Composer, Int, Unit>

    internal val lambda_62: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1802665089,
        false,
        ComposableSingletonsSettingsScreenKt63
    ) as Function2<Composer, Int, Unit>

    internal val lambda_63: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1349369269,
        false,
        ComposableSingletonsSettingsScreenKt64
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_64: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -141088417,
        false,
        ComposableSingletonsSettingsScreenKt65
    ) as Function2<Composer, Int, Unit>

    internal val lambda_65: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1324105952,
        false,
        ComposableSingletonsSettingsScreenKt66
    ) as Function2<Composer, Int, Unit>

    internal val lambda_66: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -181173014,
        false,
        ComposableSingletonsSettingsScreenKt67
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_67: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -21351751,
        false,
        ComposableSingletonsSettingsScreenKt68
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_68: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1027107838,
        false,
        ComposableSingletonsSettingsScreenKt69
    ) as Function2<Composer, Int, Unit>

    internal val lambda_69: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1512401665,
        false,
        ComposableSingletonsSettingsScreenKt70
    ) as Function2<Composer, Int, Unit>

    /**
     * lambda_70 skips Kt71 because lambda_7 already takes that block, and moves on to Kt72 as a
     * receiver-less lambda.
     */
    internal val lambda_70: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1815467456,
        false,
        ComposableSingletonsSettingsScreenKt72
    ) as Function2<Composer, Int, Unit>

    internal val lambda_71: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1049784419,
        false,
        ComposableSingletonsSettingsScreenKt73
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_72: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -708610508,
        false,
        ComposableSingletonsSettingsScreenKt74
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_73: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1749432527,
        false,
        ComposableSingletonsSettingsScreenKt75
    ) as Function2<Composer, Int, Unit>

    internal val lambda_74: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1320652424,
        false,
        ComposableSingletonsSettingsScreenKt76
    ) as Function2<Composer, Int, Unit>

    internal val lambda_75: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -484850871,
        false,
        ComposableSingletonsSettingsScreenKt77
    ) as Function2<Composer, Int, Unit>

    internal val lambda_76: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -662959091,
        false,
        ComposableSingletonsSettingsScreenKt78
    ) as Function2<Composer, Int, Unit>

    internal val lambda_77: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1894251634,
        false,
        ComposableSingletonsSettingsScreenKt79
    ) as Function2<Composer, Int, Unit>

    internal val lambda_78: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1130343753,
        false,
        ComposableSingletonsSettingsScreenKt80
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_79: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1603946884,
        false,
        ComposableSingletonsSettingsScreenKt81
    ) as Function2<Composer, Int, Unit>

    /**
     * lambda_80 skips Kt82, which lambda_8 already takes, and uses Kt83. Receiver-less entries
     * continue from here through lambda_89.
     */
    internal val lambda_80: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -552180539,
        false,
        ComposableSingletonsSettingsScreenKt83
    ) as Function2<Composer, Int, Unit>

    internal val lambda_81: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -109248723,
        false,
        ComposableSingletonsSettingsScreenKt84
    ) as Function2<Composer, Int, Unit>

    internal val lambda_82: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1554170891,
        false,
        ComposableSingletonsSettingsScreenKt85
    ) as Function2<Composer, Int, Unit>

    internal val lambda_83: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1643478516,
        false,
        ComposableSingletonsSettingsScreenKt86
    ) as Function2<Composer, Int, Unit>

    internal val lambda_84: Function2<Composer, Int, Unit> = composableLambdaInstance(
        909952674,
        false,
        ComposableSingletonsSettingsScreenKt87
    ) as Function2<Composer, Int, Unit>

    internal val lambda_85: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -678356483,
        false,
        ComposableSingletonsSettingsScreenKt88
    ) as Function2<Composer, Int, Unit>

    internal val lambda_86: Function2<Composer, Int, Unit> = composableLambdaInstance(
        925562741,
        false,
        ComposableSingletonsSettingsScreenKt89
    ) as Function2<Composer, Int, Unit>

    internal val lambda_87: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1416534622,
        false,
        ComposableSingletonsSettingsScreenKt90
    ) as Function2<Composer, Int, Unit>

    internal val lambda_88: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -585776707,
        false,
        ComposableSingletonsSettingsScreenKt91
    ) as Function2<Composer, Int, Unit>

    internal val lambda_89: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1996961877,
        false,
        ComposableSingletonsSettingsScreenKt92
    ) as Function2<Composer, Int, Unit>

    /**
     * lambda_90 takes Kt94, skipping Kt93, which lambda_9 uses, and starts five row-scoped entries
     * that end at lambda_94.
     */
    internal val lambda_90: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        505088211,
        false,
        ComposableSingletonsSettingsScreenKt94
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_91: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1163560630,
        false,
        ComposableSingletonsSettingsScreenKt95
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_92: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -937885910,
        false,
        ComposableSingletonsSettingsScreenKt96
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_93: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1436253368,
        false,
        ComposableSingletonsSettingsScreenKt97
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_94: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1981125942,
        false,
        ComposableSingletonsSettingsScreenKt98
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * lambda_95 through lambda_99 return to the receiver-less shape and take blocks Kt99 through
     * Kt103, the highest suffixes used in this object.
     */
    internal val lambda_95: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1667270129,
        false,
        ComposableSingletonsSettingsScreenKt99
    ) as Function2<Composer, Int, Unit>

    internal val lambda_96: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1832229777,
        false,
        ComposableSingletonsSettingsScreenKt100
    ) as Function2<Composer, Int, Unit>

    internal val lambda_97: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1708981420,
        false,
        ComposableSingletonsSettingsScreenKt101
    ) as Function2<Composer, Int, Unit>

    internal val lambda_98: Function2<Composer, Int, Unit> = composableLambdaInstance(
        591491033,
        false,
        ComposableSingletonsSettingsScreenKt102
    ) as Function2<Composer, Int, Unit>

    internal val lambda_99: Function2<Composer, Int, Unit> = composableLambdaInstance(
        841592312,
        false,
        ComposableSingletonsSettingsScreenKt103
    ) as Function2<Composer, Int, Unit>

    /**
     * From lambda_100 the block suffixes drop back to Kt3, Kt4 and Kt5. Those three blocks, like
     * Kt6 below, appear nowhere earlier in the object.
     */
    internal val lambda_100: Function2<Composer, Int, Unit> = composableLambdaInstance(
        130413457,
        false,
        ComposableSingletonsSettingsScreenKt3
    ) as Function2<Composer, Int, Unit>

    internal val lambda_101: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1742800080,
        false,
        ComposableSingletonsSettingsScreenKt4
    ) as Function2<Composer, Int, Unit>

    internal val lambda_102: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1267846509,
        false,
        ComposableSingletonsSettingsScreenKt5
    ) as Function2<Composer, Int, Unit>

    /**
     * lambda_103 is the last field declared and so the last instance built when the object
     * initializes. It takes Kt6 and a RowScope receiver, unlike the three receiver-less fields
     * just before it.
     */
    internal val lambda_103: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2021646209,
        false,
        ComposableSingletonsSettingsScreenKt6
    ) as Function3<RowScope, Composer, Int, Unit>
}

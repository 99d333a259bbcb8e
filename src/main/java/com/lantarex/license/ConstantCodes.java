/*
 * Declares a fixed table of FeatureEntry constants, each pairing an integer id with a digest byte
 * array. Other code reads them as static fields. Every entry, CODE_n and REMOTE_VIEW alike,
 * receives its own freshly allocated zero-length array. Each CODE_n is built with id n, so the
 * field name and the id agree throughout. The fields are public static final and are created in
 * declaration order when the class is first initialized; nothing in the class reads or changes
 * them afterwards. The class has no method that maps an id to its entry or walks the set, so that
 * mapping, if any, happens in code that uses these fields.
 */
package com.lantarex.license;

/**
 * Holds only static fields and declares no constructor or methods, so Java supplies a default
 * public constructor whose instances carry no state; every use goes through the class name.
 * Counting fields, ids run from 0 to 500 across 264 constants: 263 named CODE_n plus REMOTE_VIEW.
 * No two of them share an id.
 */
public class ConstantCodes {
    // The table hides which code stands for remote view, so REMOTE_VIEW takes an id no CODE_n
    // uses (one past the highest) and names no hidden feature. Its digest is empty like theirs.
    public static final FeatureEntry REMOTE_VIEW = new FeatureEntry(500, new byte[]{});

    /**
     * Starts the one long gap-free run. CODE_0 through CODE_154 take every id from 0 to 154, which
     * is 155 entries declared in ascending order. Java initializes static fields in textual order,
     * so REMOTE_VIEW above is built before CODE_0 even though its id, 500, is the largest in the
     * class.
     */
    public static final FeatureEntry CODE_0 = new FeatureEntry(0, new byte[]{});

    /**
     * Each new byte[]{} allocates a separate array, so no two entries share a digest object.
     * Comparing any two digests with == gives false, while Arrays.equals on any two gives true
     * because both have length 0. A zero-length array has no elements to write, so its bytes
     * cannot be changed by anyone holding it.
     */
    public static final FeatureEntry CODE_1 = new FeatureEntry(1, new byte[]{});

    public static final FeatureEntry CODE_2 = new FeatureEntry(2, new byte[]{});

    public static final FeatureEntry CODE_3 = new FeatureEntry(3, new byte[]{});

    public static final FeatureEntry CODE_4 = new FeatureEntry(4, new byte[]{});

    public static final FeatureEntry CODE_5 = new FeatureEntry(5, new byte[]{});

    public static final FeatureEntry CODE_6 = new FeatureEntry(6, new byte[]{});

    public static final FeatureEntry CODE_7 = new FeatureEntry(7, new byte[]{});

    public static final FeatureEntry CODE_8 = new FeatureEntry(8, new byte[]{});

    public static final FeatureEntry CODE_9 = new FeatureEntry(9, new byte[]{});

    public static final FeatureEntry CODE_10 = new FeatureEntry(10, new byte[]{});

    public static final FeatureEntry CODE_11 = new FeatureEntry(11, new byte[]{});

    public static final FeatureEntry CODE_12 = new FeatureEntry(12, new byte[]{});

    public static final FeatureEntry CODE_13 = new FeatureEntry(13, new byte[]{});

    public static final FeatureEntry CODE_14 = new FeatureEntry(14, new byte[]{});

    public static final FeatureEntry CODE_15 = new FeatureEntry(15, new byte[]{});

    public static final FeatureEntry CODE_16 = new FeatureEntry(16, new byte[]{});

    public static final FeatureEntry CODE_17 = new FeatureEntry(17, new byte[]{});

    public static final FeatureEntry CODE_18 = new FeatureEntry(18, new byte[]{});

    public static final FeatureEntry CODE_19 = new FeatureEntry(19, new byte[]{});

    public static final FeatureEntry CODE_20 = new FeatureEntry(20, new byte[]{});

    public static final FeatureEntry CODE_21 = new FeatureEntry(21, new byte[]{});

    public static final FeatureEntry CODE_22 = new FeatureEntry(22, new byte[]{});

    public static final FeatureEntry CODE_23 = new FeatureEntry(23, new byte[]{});

    public static final FeatureEntry CODE_24 = new FeatureEntry(24, new byte[]{});

    public static final FeatureEntry CODE_25 = new FeatureEntry(25, new byte[]{});

    public static final FeatureEntry CODE_26 = new FeatureEntry(26, new byte[]{});

    public static final FeatureEntry CODE_27 = new FeatureEntry(27, new byte[]{});

    public static final FeatureEntry CODE_28 = new FeatureEntry(28, new byte[]{});

    public static final FeatureEntry CODE_29 = new FeatureEntry(29, new byte[]{});

    public static final FeatureEntry CODE_30 = new FeatureEntry(30, new byte[]{});

    public static final FeatureEntry CODE_31 = new FeatureEntry(31, new byte[]{});

    public static final FeatureEntry CODE_32 = new FeatureEntry(32, new byte[]{});

    public static final FeatureEntry CODE_33 = new FeatureEntry(33, new byte[]{});

    public static final FeatureEntry CODE_34 = new FeatureEntry(34, new byte[]{});

    public static final FeatureEntry CODE_35 = new FeatureEntry(35, new byte[]{});

    public static final FeatureEntry CODE_36 = new FeatureEntry(36, new byte[]{});

    public static final FeatureEntry CODE_37 = new FeatureEntry(37, new byte[]{});

    public static final FeatureEntry CODE_38 = new FeatureEntry(38, new byte[]{});

    public static final FeatureEntry CODE_39 = new FeatureEntry(39, new byte[]{});

    public static final FeatureEntry CODE_40 = new FeatureEntry(40, new byte[]{});

    public static final FeatureEntry CODE_41 = new FeatureEntry(41, new byte[]{});

    public static final FeatureEntry CODE_42 = new FeatureEntry(42, new byte[]{});

    public static final FeatureEntry CODE_43 = new FeatureEntry(43, new byte[]{});

    public static final FeatureEntry CODE_44 = new FeatureEntry(44, new byte[]{});

    public static final FeatureEntry CODE_45 = new FeatureEntry(45, new byte[]{});

    /**
     * The naming rule holds here as everywhere: the number after CODE_ equals the id passed to the
     * constructor. For example, CODE_46 is built with 46. Renaming a field without changing its
     * id, or the reverse, would break that match.
     */
    public static final FeatureEntry CODE_46 = new FeatureEntry(46, new byte[]{});

    public static final FeatureEntry CODE_47 = new FeatureEntry(47, new byte[]{});

    public static final FeatureEntry CODE_48 = new FeatureEntry(48, new byte[]{});

    public static final FeatureEntry CODE_49 = new FeatureEntry(49, new byte[]{});

    public static final FeatureEntry CODE_50 = new FeatureEntry(50, new byte[]{});

    public static final FeatureEntry CODE_51 = new FeatureEntry(51, new byte[]{});

    public static final FeatureEntry CODE_52 = new FeatureEntry(52, new byte[]{});

    public static final FeatureEntry CODE_53 = new FeatureEntry(53, new byte[]{});

    public static final FeatureEntry CODE_54 = new FeatureEntry(54, new byte[]{});

    public static final FeatureEntry CODE_55 = new FeatureEntry(55, new byte[]{});

    public static final FeatureEntry CODE_56 = new FeatureEntry(56, new byte[]{});

    public static final FeatureEntry CODE_57 = new FeatureEntry(57, new byte[]{});

    public static final FeatureEntry CODE_58 = new FeatureEntry(58, new byte[]{});

    public static final FeatureEntry CODE_59 = new FeatureEntry(59, new byte[]{});

    public static final FeatureEntry CODE_60 = new FeatureEntry(60, new byte[]{});

    public static final FeatureEntry CODE_61 = new FeatureEntry(61, new byte[]{});

    public static final FeatureEntry CODE_62 = new FeatureEntry(62, new byte[]{});

    public static final FeatureEntry CODE_63 = new FeatureEntry(63, new byte[]{});

    public static final FeatureEntry CODE_64 = new FeatureEntry(64, new byte[]{});

    public static final FeatureEntry CODE_65 = new FeatureEntry(65, new byte[]{});

    public static final FeatureEntry CODE_66 = new FeatureEntry(66, new byte[]{});

    public static final FeatureEntry CODE_67 = new FeatureEntry(67, new byte[]{});

    public static final FeatureEntry CODE_68 = new FeatureEntry(68, new byte[]{});

    public static final FeatureEntry CODE_69 = new FeatureEntry(69, new byte[]{});

    public static final FeatureEntry CODE_70 = new FeatureEntry(70, new byte[]{});

    public static final FeatureEntry CODE_71 = new FeatureEntry(71, new byte[]{});

    public static final FeatureEntry CODE_72 = new FeatureEntry(72, new byte[]{});

    public static final FeatureEntry CODE_73 = new FeatureEntry(73, new byte[]{});

    public static final FeatureEntry CODE_74 = new FeatureEntry(74, new byte[]{});

    public static final FeatureEntry CODE_75 = new FeatureEntry(75, new byte[]{});

    public static final FeatureEntry CODE_76 = new FeatureEntry(76, new byte[]{});

    public static final FeatureEntry CODE_77 = new FeatureEntry(77, new byte[]{});

    public static final FeatureEntry CODE_78 = new FeatureEntry(78, new byte[]{});

    public static final FeatureEntry CODE_79 = new FeatureEntry(79, new byte[]{});

    public static final FeatureEntry CODE_80 = new FeatureEntry(80, new byte[]{});

    public static final FeatureEntry CODE_81 = new FeatureEntry(81, new byte[]{});

    public static final FeatureEntry CODE_82 = new FeatureEntry(82, new byte[]{});

    public static final FeatureEntry CODE_83 = new FeatureEntry(83, new byte[]{});

    public static final FeatureEntry CODE_84 = new FeatureEntry(84, new byte[]{});

    public static final FeatureEntry CODE_85 = new FeatureEntry(85, new byte[]{});

    public static final FeatureEntry CODE_86 = new FeatureEntry(86, new byte[]{});

    public static final FeatureEntry CODE_87 = new FeatureEntry(87, new byte[]{});

    public static final FeatureEntry CODE_88 = new FeatureEntry(88, new byte[]{});

    public static final FeatureEntry CODE_89 = new FeatureEntry(89, new byte[]{});

    public static final FeatureEntry CODE_90 = new FeatureEntry(90, new byte[]{});

    public static final FeatureEntry CODE_91 = new FeatureEntry(91, new byte[]{});

    public static final FeatureEntry CODE_92 = new FeatureEntry(92, new byte[]{});

    public static final FeatureEntry CODE_93 = new FeatureEntry(93, new byte[]{});

    public static final FeatureEntry CODE_94 = new FeatureEntry(94, new byte[]{});

    public static final FeatureEntry CODE_95 = new FeatureEntry(95, new byte[]{});

    public static final FeatureEntry CODE_96 = new FeatureEntry(96, new byte[]{});

    public static final FeatureEntry CODE_97 = new FeatureEntry(97, new byte[]{});

    public static final FeatureEntry CODE_98 = new FeatureEntry(98, new byte[]{});

    public static final FeatureEntry CODE_99 = new FeatureEntry(99, new byte[]{});

    public static final FeatureEntry CODE_100 = new FeatureEntry(100, new byte[]{});

    public static final FeatureEntry CODE_101 = new FeatureEntry(101, new byte[]{});

    public static final FeatureEntry CODE_102 = new FeatureEntry(102, new byte[]{});

    public static final FeatureEntry CODE_103 = new FeatureEntry(103, new byte[]{});

    public static final FeatureEntry CODE_104 = new FeatureEntry(104, new byte[]{});

    public static final FeatureEntry CODE_105 = new FeatureEntry(105, new byte[]{});

    public static final FeatureEntry CODE_106 = new FeatureEntry(106, new byte[]{});

    public static final FeatureEntry CODE_107 = new FeatureEntry(107, new byte[]{});

    public static final FeatureEntry CODE_108 = new FeatureEntry(108, new byte[]{});

    public static final FeatureEntry CODE_109 = new FeatureEntry(109, new byte[]{});

    public static final FeatureEntry CODE_110 = new FeatureEntry(110, new byte[]{});

    public static final FeatureEntry CODE_111 = new FeatureEntry(111, new byte[]{});

    public static final FeatureEntry CODE_112 = new FeatureEntry(112, new byte[]{});

    public static final FeatureEntry CODE_113 = new FeatureEntry(113, new byte[]{});

    public static final FeatureEntry CODE_114 = new FeatureEntry(114, new byte[]{});

    public static final FeatureEntry CODE_115 = new FeatureEntry(115, new byte[]{});

    public static final FeatureEntry CODE_116 = new FeatureEntry(116, new byte[]{});

    public static final FeatureEntry CODE_117 = new FeatureEntry(117, new byte[]{});

    public static final FeatureEntry CODE_118 = new FeatureEntry(118, new byte[]{});

    public static final FeatureEntry CODE_119 = new FeatureEntry(119, new byte[]{});

    public static final FeatureEntry CODE_120 = new FeatureEntry(120, new byte[]{});

    public static final FeatureEntry CODE_121 = new FeatureEntry(121, new byte[]{});

    public static final FeatureEntry CODE_122 = new FeatureEntry(122, new byte[]{});

    public static final FeatureEntry CODE_123 = new FeatureEntry(123, new byte[]{});

    public static final FeatureEntry CODE_124 = new FeatureEntry(124, new byte[]{});

    public static final FeatureEntry CODE_125 = new FeatureEntry(125, new byte[]{});

    public static final FeatureEntry CODE_126 = new FeatureEntry(126, new byte[]{});

    public static final FeatureEntry CODE_127 = new FeatureEntry(127, new byte[]{});

    /**
     * Ids from here on exceed 127, and later ones reach 500, yet they are passed as plain int
     * literals and compile. Java does not narrow an int literal in a method or constructor call,
     * so the first FeatureEntry constructor parameter is wider than byte.
     */
    public static final FeatureEntry CODE_128 = new FeatureEntry(128, new byte[]{});

    public static final FeatureEntry CODE_129 = new FeatureEntry(129, new byte[]{});

    public static final FeatureEntry CODE_130 = new FeatureEntry(130, new byte[]{});

    public static final FeatureEntry CODE_131 = new FeatureEntry(131, new byte[]{});

    public static final FeatureEntry CODE_132 = new FeatureEntry(132, new byte[]{});

    public static final FeatureEntry CODE_133 = new FeatureEntry(133, new byte[]{});

    public static final FeatureEntry CODE_134 = new FeatureEntry(134, new byte[]{});

    public static final FeatureEntry CODE_135 = new FeatureEntry(135, new byte[]{});

    public static final FeatureEntry CODE_136 = new FeatureEntry(136, new byte[]{});

    public static final FeatureEntry CODE_137 = new FeatureEntry(137, new byte[]{});

    public static final FeatureEntry CODE_138 = new FeatureEntry(138, new byte[]{});

    public static final FeatureEntry CODE_139 = new FeatureEntry(139, new byte[]{});

    public static final FeatureEntry CODE_140 = new FeatureEntry(140, new byte[]{});

    public static final FeatureEntry CODE_141 = new FeatureEntry(141, new byte[]{});

    public static final FeatureEntry CODE_142 = new FeatureEntry(142, new byte[]{});

    public static final FeatureEntry CODE_143 = new FeatureEntry(143, new byte[]{});

    public static final FeatureEntry CODE_144 = new FeatureEntry(144, new byte[]{});

    public static final FeatureEntry CODE_145 = new FeatureEntry(145, new byte[]{});

    public static final FeatureEntry CODE_146 = new FeatureEntry(146, new byte[]{});

    public static final FeatureEntry CODE_147 = new FeatureEntry(147, new byte[]{});

    public static final FeatureEntry CODE_148 = new FeatureEntry(148, new byte[]{});

    public static final FeatureEntry CODE_149 = new FeatureEntry(149, new byte[]{});

    public static final FeatureEntry CODE_150 = new FeatureEntry(150, new byte[]{});

    public static final FeatureEntry CODE_151 = new FeatureEntry(151, new byte[]{});

    public static final FeatureEntry CODE_152 = new FeatureEntry(152, new byte[]{});

    public static final FeatureEntry CODE_153 = new FeatureEntry(153, new byte[]{});

    /**
     * Last id of the first run. No constant in this class uses 155 or 156, so a search of these
     * fields for either id finds nothing. CODE_157 comes next.
     */
    public static final FeatureEntry CODE_154 = new FeatureEntry(154, new byte[]{});

    /**
     * Opens the second contiguous run, 157 through 220, which holds 64 entries in ascending order
     * with one id per field.
     */
    public static final FeatureEntry CODE_157 = new FeatureEntry(157, new byte[]{});

    public static final FeatureEntry CODE_158 = new FeatureEntry(158, new byte[]{});

    public static final FeatureEntry CODE_159 = new FeatureEntry(159, new byte[]{});

    public static final FeatureEntry CODE_160 = new FeatureEntry(160, new byte[]{});

    public static final FeatureEntry CODE_161 = new FeatureEntry(161, new byte[]{});

    public static final FeatureEntry CODE_162 = new FeatureEntry(162, new byte[]{});

    public static final FeatureEntry CODE_163 = new FeatureEntry(163, new byte[]{});

    public static final FeatureEntry CODE_164 = new FeatureEntry(164, new byte[]{});

    public static final FeatureEntry CODE_165 = new FeatureEntry(165, new byte[]{});

    public static final FeatureEntry CODE_166 = new FeatureEntry(166, new byte[]{});

    public static final FeatureEntry CODE_167 = new FeatureEntry(167, new byte[]{});

    public static final FeatureEntry CODE_168 = new FeatureEntry(168, new byte[]{});

    public static final FeatureEntry CODE_169 = new FeatureEntry(169, new byte[]{});

    public static final FeatureEntry CODE_170 = new FeatureEntry(170, new byte[]{});

    public static final FeatureEntry CODE_171 = new FeatureEntry(171, new byte[]{});

    public static final FeatureEntry CODE_172 = new FeatureEntry(172, new byte[]{});

    public static final FeatureEntry CODE_173 = new FeatureEntry(173, new byte[]{});

    public static final FeatureEntry CODE_174 = new FeatureEntry(174, new byte[]{});

    public static final FeatureEntry CODE_175 = new FeatureEntry(175, new byte[]{});

    public static final FeatureEntry CODE_176 = new FeatureEntry(176, new byte[]{});

    public static final FeatureEntry CODE_177 = new FeatureEntry(177, new byte[]{});

    public static final FeatureEntry CODE_178 = new FeatureEntry(178, new byte[]{});

    public static final FeatureEntry CODE_179 = new FeatureEntry(179, new byte[]{});

    public static final FeatureEntry CODE_180 = new FeatureEntry(180, new byte[]{});

    public static final FeatureEntry CODE_181 = new FeatureEntry(181, new byte[]{});

    public static final FeatureEntry CODE_182 = new FeatureEntry(182, new byte[]{});

    public static final FeatureEntry CODE_183 = new FeatureEntry(183, new byte[]{});

    public static final FeatureEntry CODE_184 = new FeatureEntry(184, new byte[]{});

    public static final FeatureEntry CODE_185 = new FeatureEntry(185, new byte[]{});

    public static final FeatureEntry CODE_186 = new FeatureEntry(186, new byte[]{});

    public static final FeatureEntry CODE_187 = new FeatureEntry(187, new byte[]{});

    public static final FeatureEntry CODE_188 = new FeatureEntry(188, new byte[]{});

    public static final FeatureEntry CODE_189 = new FeatureEntry(189, new byte[]{});

    public static final FeatureEntry CODE_190 = new FeatureEntry(190, new byte[]{});

    public static final FeatureEntry CODE_191 = new FeatureEntry(191, new byte[]{});

    public static final FeatureEntry CODE_192 = new FeatureEntry(192, new byte[]{});

    public static final FeatureEntry CODE_193 = new FeatureEntry(193, new byte[]{});

    public static final FeatureEntry CODE_194 = new FeatureEntry(194, new byte[]{});

    public static final FeatureEntry CODE_195 = new FeatureEntry(195, new byte[]{});

    public static final FeatureEntry CODE_196 = new FeatureEntry(196, new byte[]{});

    public static final FeatureEntry CODE_197 = new FeatureEntry(197, new byte[]{});

    public static final FeatureEntry CODE_198 = new FeatureEntry(198, new byte[]{});

    public static final FeatureEntry CODE_199 = new FeatureEntry(199, new byte[]{});

    public static final FeatureEntry CODE_200 = new FeatureEntry(200, new byte[]{});

    public static final FeatureEntry CODE_201 = new FeatureEntry(201, new byte[]{});

    public static final FeatureEntry CODE_202 = new FeatureEntry(202, new byte[]{});

    public static final FeatureEntry CODE_203 = new FeatureEntry(203, new byte[]{});

    public static final FeatureEntry CODE_204 = new FeatureEntry(204, new byte[]{});

    public static final FeatureEntry CODE_205 = new FeatureEntry(205, new byte[]{});

    public static final FeatureEntry CODE_206 = new FeatureEntry(206, new byte[]{});

    public static final FeatureEntry CODE_207 = new FeatureEntry(207, new byte[]{});

    public static final FeatureEntry CODE_208 = new FeatureEntry(208, new byte[]{});

    public static final FeatureEntry CODE_209 = new FeatureEntry(209, new byte[]{});

    public static final FeatureEntry CODE_210 = new FeatureEntry(210, new byte[]{});

    public static final FeatureEntry CODE_211 = new FeatureEntry(211, new byte[]{});

    public static final FeatureEntry CODE_212 = new FeatureEntry(212, new byte[]{});

    public static final FeatureEntry CODE_213 = new FeatureEntry(213, new byte[]{});

    public static final FeatureEntry CODE_214 = new FeatureEntry(214, new byte[]{});

    public static final FeatureEntry CODE_215 = new FeatureEntry(215, new byte[]{});

    public static final FeatureEntry CODE_216 = new FeatureEntry(216, new byte[]{});

    public static final FeatureEntry CODE_217 = new FeatureEntry(217, new byte[]{});

    public static final FeatureEntry CODE_218 = new FeatureEntry(218, new byte[]{});

    public static final FeatureEntry CODE_219 = new FeatureEntry(219, new byte[]{});

    /**
     * Ends the second run. Ids from 221 to 249 have no constant in this class, so the next field
     * jumps to 250.
     */
    public static final FeatureEntry CODE_220 = new FeatureEntry(220, new byte[]{});

    /**
     * From here the ids are sparse: 44 more constants spread between 250 and 499. Most sit in
     * short ascending clusters of two to eight ids, and one entry further down is declared out of
     * numeric order.
     */
    public static final FeatureEntry CODE_250 = new FeatureEntry(250, new byte[]{});

    /**
     * Stands alone between 250 and the pair 284 and 285. Ids 251 to 265 and 267 to 283 have no
     * entry.
     */
    public static final FeatureEntry CODE_266 = new FeatureEntry(266, new byte[]{});

    public static final FeatureEntry CODE_284 = new FeatureEntry(284, new byte[]{});

    public static final FeatureEntry CODE_285 = new FeatureEntry(285, new byte[]{});

    /**
     * Begins the longest sparse cluster, eight consecutive ids from 292 to 299. It follows 284 and
     * 285 after a skip of 286 to 291.
     */
    public static final FeatureEntry CODE_292 = new FeatureEntry(292, new byte[]{});

    public static final FeatureEntry CODE_293 = new FeatureEntry(293, new byte[]{});

    public static final FeatureEntry CODE_294 = new FeatureEntry(294, new byte[]{});

    public static final FeatureEntry CODE_295 = new FeatureEntry(295, new byte[]{});

    public static final FeatureEntry CODE_296 = new FeatureEntry(296, new byte[]{});

    public static final FeatureEntry CODE_297 = new FeatureEntry(297, new byte[]{});

    public static final FeatureEntry CODE_298 = new FeatureEntry(298, new byte[]{});

    public static final FeatureEntry CODE_299 = new FeatureEntry(299, new byte[]{});

    /**
     * After 299 the next ids are 302 and then 305, so 300, 301, 303 and 304 have no entry here.
     */
    public static final FeatureEntry CODE_302 = new FeatureEntry(302, new byte[]{});

    public static final FeatureEntry CODE_305 = new FeatureEntry(305, new byte[]{});

    /**
     * Pairs with CODE_329 as two consecutive ids. CODE_334 follows alone, with no constant for 330
     * to 333.
     */
    public static final FeatureEntry CODE_328 = new FeatureEntry(328, new byte[]{});

    public static final FeatureEntry CODE_329 = new FeatureEntry(329, new byte[]{});

    public static final FeatureEntry CODE_334 = new FeatureEntry(334, new byte[]{});

    /**
     * Another consecutive pair, 355 and 356. The next field, CODE_377, stands alone before the
     * pair 388 and 389.
     */
    public static final FeatureEntry CODE_355 = new FeatureEntry(355, new byte[]{});

    public static final FeatureEntry CODE_356 = new FeatureEntry(356, new byte[]{});

    public static final FeatureEntry CODE_377 = new FeatureEntry(377, new byte[]{});

    public static final FeatureEntry CODE_388 = new FeatureEntry(388, new byte[]{});

    public static final FeatureEntry CODE_389 = new FeatureEntry(389, new byte[]{});

    /**
     * Begins four consecutive ids, 432 through 435. Id 438 lies numerically between this cluster
     * and 441, but its field is declared later, after CODE_448.
     */
    public static final FeatureEntry CODE_432 = new FeatureEntry(432, new byte[]{});

    public static final FeatureEntry CODE_433 = new FeatureEntry(433, new byte[]{});

    public static final FeatureEntry CODE_434 = new FeatureEntry(434, new byte[]{});

    public static final FeatureEntry CODE_435 = new FeatureEntry(435, new byte[]{});

    /**
     * Four consecutive ids, 441 through 444, then the pair 447 and 448. Ids 445 and 446 have no
     * entry.
     */
    public static final FeatureEntry CODE_441 = new FeatureEntry(441, new byte[]{});

    public static final FeatureEntry CODE_442 = new FeatureEntry(442, new byte[]{});

    public static final FeatureEntry CODE_443 = new FeatureEntry(443, new byte[]{});

    public static final FeatureEntry CODE_444 = new FeatureEntry(444, new byte[]{});

    public static final FeatureEntry CODE_447 = new FeatureEntry(447, new byte[]{});

    public static final FeatureEntry CODE_448 = new FeatureEntry(448, new byte[]{});

    /**
     * Declared after CODE_448 although its id, 438, is smaller. Declaration order, which is also
     * the order in which these fields are initialized, is therefore not sorted by id at this
     * point. The id itself still matches the field name.
     */
    public static final FeatureEntry CODE_438 = new FeatureEntry(438, new byte[]{});

    /**
     * Resumes ascending order with the pair 453 and 454, followed by the pairs 461 and 462 and
     * then 465 and 466.
     */
    public static final FeatureEntry CODE_453 = new FeatureEntry(453, new byte[]{});

    public static final FeatureEntry CODE_454 = new FeatureEntry(454, new byte[]{});

    public static final FeatureEntry CODE_461 = new FeatureEntry(461, new byte[]{});

    public static final FeatureEntry CODE_462 = new FeatureEntry(462, new byte[]{});

    public static final FeatureEntry CODE_465 = new FeatureEntry(465, new byte[]{});

    public static final FeatureEntry CODE_466 = new FeatureEntry(466, new byte[]{});

    /**
     * Stands alone; ids 467 to 490 and 492 and 493 have no constant. CODE_494 follows, also alone.
     */
    public static final FeatureEntry CODE_491 = new FeatureEntry(491, new byte[]{});

    public static final FeatureEntry CODE_494 = new FeatureEntry(494, new byte[]{});

    /**
     * Starts the final cluster, three consecutive ids 497, 498 and 499, after a skip of 495 and
     * 496.
     */
    public static final FeatureEntry CODE_497 = new FeatureEntry(497, new byte[]{});

    public static final FeatureEntry CODE_498 = new FeatureEntry(498, new byte[]{});

    /**
     * Highest CODE id in the class. Checked across every field above, no id repeats anywhere,
     * including REMOTE_VIEW at 500. Any given id therefore names at most one constant in this
     * table, and 263 of the 500 values from 0 to 499 have one.
     */
    public static final FeatureEntry CODE_499 = new FeatureEntry(499, new byte[]{});
}

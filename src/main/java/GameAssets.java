/*
 * Loads and holds the game's shared static assets: fixed-point constants, single images and
 * multi-frame sprites built from PNG resources, coordinate byte tables from vec.din, text tables
 * from str<level>.din, and int tables from a named resource. The fields stay null until the
 * matching load method runs, so callers must load before they read. Each sprite is made by loading
 * its image with SaveData.loadImage and handing Sprite.setFrames four parallel per-frame int
 * arrays. The binary resources are read with DataInputStream in a fixed order, with counts given
 * as signed bytes or shorts. Read errors are printed rather than thrown, which can leave fields
 * partly filled.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class GameAssets {

    /**
     * Fixed-point constants, built once during class initialization by FixedMath from an integer
     * part and a fraction argument; their scale is whatever FixedMath defines.
     */
    public static final int half = FixedMath.fromDecimal(0, 5000);
    public static final int quarter = FixedMath.fromDecimal(0, 2500);
    public static final int hundredth = FixedMath.fromDecimal(0, 100);
    public static final int standstillSpeed = FixedMath.fromDecimal(0, 500);
    public static final int leanRate = FixedMath.fromDecimal(0, 450);
    public static final int backPushLimit = FixedMath.fromDecimal(0, 300);
    /**
     * Whole-number 1, converted with FixedMath.toFixed rather than fromDecimal.
     */
    public static final int one = FixedMath.toFixed(1);

    static {
        // Constructed for its side effects only; the instance is discarded.
        new Vector2(
                0,
                FixedMath.fromDecimal(0, 1600));
    }

    /**
     * Five-character buffer, allocated once and shared through a public static field, so any user
     * writes into the same array.
     */
    public static char[] timeChars = new char[5];

    /**
     * Fourteen entries, the first four of which are zero.
     */
    public static int[] checkpoints = {
            0, 0, 0, 0, 737, 853, 769, 976, 1053, 904, 764, 613,
            741, 630
    };

    /** Sprites set by loadSprites() and loadMenuImages(). */
    public static Sprite mapSprite, fenderSprite, rfSprite, rsSprite;
    public static Sprite tSprite, cSprite, uSprite, bcmSprite, psSprite;
    public static Sprite pjSprite, talpaSprite, obstacleSprite;
    public static Sprite flagsSprite, arrowsSprite, mapsSprite, tsLogoSprite;

    /**
     * Single-frame images: gui1 through bg are set by loadSprites, and txt300, the menu
     * background, the logo images and outfit are set by loadMenuImages.
     */
    public static Image txt300Image;
    public static Image gui1Image, lampImage, lampOffImage, hndgImage, hndbImage, sdImage;
    public static Image acc1Image, acc2Image, hmtImage, bgImage;
    public static Image bckMenuImage, mgLogoImage, mgLogoTextImage, ggLogoImage, tsLogoTextImage;
    public static Image outfitImage;

    // -----------------------------------------------------------------------------------------
    // String tables
    // -----------------------------------------------------------------------------------------

    public static String[] menuLabels, hintLabels, optionLabels;
    /**
     * Filled by loadStringTables through readStringMatrix; an entry can be null because that
     * reader returns null on an I/O error.
     */
    public static String[][] settingChoices, controlTexts, tips, resultTexts, pauseMenus;
    public static String[] settingLabels, soundPrompt, winTexts, loseTexts, scoreLabels, overwritePrompt;
    public static String[] careerMenu, aboutLines, helpLines;

    public static String headerText, titleText, footerText;
    public static String rankingTitle, languageTitle, leftSoftLabel, rightSoftLabel;
    public static String savingText, noSaveText, volumeLabel, warningText, skipText;

    // -----------------------------------------------------------------------------------------
    // Int tables read by loadTable()
    // -----------------------------------------------------------------------------------------

    public static int[] offsetTable, xTable, yTable, widthTable;
    /**
     * Final byte of the resource read by loadTable, stored unchanged.
     */
    public static byte flagByte;

    // -----------------------------------------------------------------------------------------
    // Interleaved byte pair tables (vec.din) — 18 pairs = 36 arrays
    // -----------------------------------------------------------------------------------------

    public static byte[] mapOriginX, mapOriginY, mapFrontJointX, mapFrontJointY, mapRearJointX, mapRearJointY;
    /**
     * loadVectorTables fills these X/Y pairs in the order they are declared, from the map pairs
     * through vecX18/vecY18. All 36 arrays share the one length read from the first byte of
     * vec.din.
     */
    public static byte[] fenderOriginX, fenderOriginY, talpaOriginX, talpaOriginY, talpaJointX, talpaJointY;
    public static byte[] pjOriginX, pjOriginY, pjJointX, pjJointY, psOriginX, psOriginY;
    public static byte[] psJointX, psJointY, tOriginX, tOriginY, tCJointX, tCJointY;
    public static byte[] tUJointX, tUJointY, cOriginX, cOriginY, uOriginX, uOriginY;
    public static byte[] uJointX, uJointY, bcmOriginX, bcmOriginY, vecX18, vecY18;

    // -----------------------------------------------------------------------------------------
    // Public methods
    // -----------------------------------------------------------------------------------------

    public static final void loadSprites() {
        // Loads the plain images first, then builds each sprite sheet. In every sheet the first
        // array advances by the third within a row, for example rf x 0, 36, 72, 108 with widths of
        // 36. This fits x, y, width and height in pixels inside the sheet, with 0 and null passed
        // as the second and third arguments.
        gui1Image = SaveData.loadImage("/gui1.png");
        lampImage = SaveData.loadImage("/lm.png");
        lampOffImage = SaveData.loadImage("/lts.png");
        hndgImage = SaveData.loadImage("/hndg.png");
        hndbImage = SaveData.loadImage("/hndb.png");
        sdImage = SaveData.loadImage("/sd.png");
        acc1Image = SaveData.loadImage("/acc1.png");
        acc2Image = SaveData.loadImage("/acc2.png");
        hmtImage = SaveData.loadImage("/hmt.png");

        bgImage = SaveData.loadImage("/bg.png");
        Image rfImage = SaveData.loadImage("/rf.png");
        rfSprite = new Sprite();

        // Four 36x36 frames side by side in one row.
        rfSprite
                .setFrames(
                        rfImage,
                        0,
                        null,
                        new int[]{0, 36, 72, 108},
                        new int[]{0, 0, 0, 0},
                        new int[]{36, 36, 36, 36},
                        new int[]{36, 36, 36, 36});

        Image rsImage = SaveData.loadImage("/rs.png");
        rsSprite = new Sprite();
        rsSprite
                .setFrames(
                        rsImage,
                        0,
                        null,
                        new int[]{0, 36, 72, 108},
                        new int[]{0, 0, 0, 0},
                        new int[]{36, 36, 36, 36},
                        new int[]{36, 36, 36, 36});

        // Thirty-seven frames packed in six rows of 6, 8, 4, 7, 7 and 5; x goes back to 0 at each
        // new row. Within a row the next x is x plus width, for example 33 + 10 = 43 and then 43 +
        // 8 = 51. The y values drift by a few pixels inside a row because each frame sits at its
        // own place.
        Image fenderImage = SaveData.loadImage("/fender.png");
        fenderSprite = new Sprite();
        fenderSprite
                .setFrames(
                        fenderImage,
                        0,
                        null,
                        new int[]{0, 11, 22, 33, 43, 51, 0, 5, 9, 14, 21, 29,
                                38, 49, 0, 14, 27, 41, 0, 12, 23, 33, 41, 48, 54,
                                0, 4, 9, 16, 24, 34, 45, 0, 13, 26, 39, 51},
                        new int[]{0, 0, 0, 0, 0, 0, 6, 6, 7, 7, 8, 9, 10, 12,
                                20, 19, 19, 19, 26, 24, 23, 23, 25, 25, 25, 33,
                                33, 33, 32, 34, 37, 38, 46, 45, 44, 44, 43},
                        new int[]{11, 11, 11, 10, 8, 6, 5, 4, 5, 7, 8, 9, 11,
                                12, 13, 13, 13, 13, 12, 11, 10, 8, 7, 6, 4, 4,
                                5, 7, 8, 10, 11, 13, 13, 13, 13, 12, 12},
                        new int[]{6, 7, 8, 9, 10, 12, 13, 13, 13, 12, 11, 10, 8,
                                7, 6, 4, 4, 6, 7, 8, 9, 11, 12, 13, 13, 12, 13,
                                12, 11, 9, 7, 5, 4, 5, 6, 6, 7});

        // The c, t, u, bcm, ps, pj and talpa sheets below hold 36 frames each. The c sheet uses
        // two rows of 18 (y 0, then about 16), and the others use rows of uneven length, each
        // beginning again at x 0.
        Image cImage = SaveData.loadImage("/c.png");
        cSprite = new Sprite();
        cSprite
                .setFrames(
                        cImage,
                        0,
                        null,
                        new int[]{0, 15, 30, 45, 59, 73, 88, 103, 119, 135, 151,
                                167, 184, 201, 218, 234, 251, 267, 0, 15, 30, 44,
                                58, 72, 87, 102, 118, 134, 150, 166, 183, 200,
                                216, 232, 248, 264},
                        new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                0, 0, 0, 16, 16, 16, 17, 17, 17, 17, 17, 16, 16,
                                15, 14, 14, 14, 15, 15, 16, 16},
                        new int[]{15, 15, 15, 14, 14, 15, 15, 16, 16, 16, 16,
                                17, 17, 17, 16, 17, 16, 16, 15, 15, 14, 14, 14,
                                15, 15, 16, 16, 16, 16, 17, 17, 16, 16, 16, 16,
                                16},
                        new int[]{16, 16, 16, 17, 17, 17, 17, 16, 16, 15, 15,
                                14, 14, 14, 15, 15, 16, 16, 16, 16, 17, 17, 17,
                                16, 17, 16, 16, 15, 14, 14, 14, 15, 15, 16, 16, 16});

        // Rows of 9, 10, 8 and 9 frames; the first row steps x as 0, 0+15=15, 15+16=31, 31+19=50,
        // following the width array.
        Image tImage = SaveData.loadImage("/t.png");
        tSprite = new Sprite();
        tSprite
                .setFrames(
                        tImage,
                        0,
                        null,
                        new int[]{0, 15, 31, 50, 74, 102, 134, 169, 206, 0, 37,
                                72, 105, 136, 163, 188, 210, 228, 243, 0, 21,
                                45, 73, 105, 139, 174, 211, 0, 37, 73, 104, 131,
                                155, 175, 193, 209},
                        new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 37, 35, 33, 27,
                                22, 22, 19, 15, 15, 15, 54, 56, 57, 57, 55, 56,
                                56, 52, 89, 89, 84, 80, 80, 78, 74, 74, 74},
                        new int[]{15, 16, 19, 24, 28, 32, 35, 37, 37, 37, 35,
                                33, 31, 27, 25, 22, 18, 15, 17, 21, 24, 28, 32,
                                34, 35, 37, 37, 37, 35, 31, 27, 24, 20, 18, 16,
                                15},
                        new int[]{37, 37, 35, 33, 31, 27, 22, 19, 15, 17, 21,
                                24, 28, 32, 34, 35, 37, 37, 37, 35, 33, 31, 27,
                                25, 22, 18, 15, 17, 22, 27, 32, 34, 37, 37, 37,
                                37});

        Image uImage = SaveData.loadImage("/u.png");
        uSprite = new Sprite();
        uSprite
                .setFrames(
                        uImage,
                        0,
                        null,
                        new int[]{0, 22, 44, 66, 86, 105, 121, 134, 144, 153, 0,
                                15, 31, 50, 70, 92, 115, 137, 0, 22, 43, 63, 82,
                                99, 113, 126, 136, 145, 0, 15, 33, 53, 75, 98,
                                120, 142},
                        new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 10, 13, 16,
                                19, 20, 23, 23, 31, 32, 33, 33, 35, 35, 33, 33,
                                33, 32, 43, 47, 49, 52, 55, 57, 56, 55},
                        new int[]{22, 22, 22, 20, 19, 16, 13, 10, 9, 12, 15,
                                16, 19, 20, 22, 23, 22, 22, 22, 21, 20, 19, 17,
                                14, 13, 10, 9, 12, 15, 18, 20, 22, 23, 22, 22,
                                22},
                        new int[]{10, 10, 13, 16, 19, 20, 22, 23, 22, 22, 21,
                                20, 19, 17, 14, 13, 10, 9, 12, 15, 16, 19, 20,
                                22, 23, 22, 22, 22, 20, 19, 17, 14, 11, 9, 9, 9});

        Image bcmImage = SaveData.loadImage("/bcm.png");
        bcmSprite = new Sprite();
        bcmSprite
                .setFrames(
                        bcmImage,
                        0,
                        null,
                        new int[]{0, 25, 50, 75, 100, 123, 143, 160, 173, 0, 7,
                                17, 30, 46, 64, 85, 107, 131, 156, 0, 25, 49,
                                72, 93, 112, 127, 140, 149, 156, 167, 0, 18, 39,
                                61, 85, 110},
                        new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 9, 9, 7, 9, 12,
                                16, 19, 22, 25, 34, 33, 31, 32, 32, 32, 32, 31,
                                31, 32, 32, 44, 46, 47, 50, 53, 56},
                        new int[]{25, 25, 25, 25, 23, 20, 17, 13, 9, 7, 10, 13,
                                16, 18, 21, 22, 24, 25, 25, 25, 24, 23, 21, 19,
                                15, 13, 9, 7, 11, 15, 18, 21, 22, 24, 25, 25},
                        new int[]{9, 7, 9, 12, 16, 19, 22, 24, 25, 25, 25, 24,
                                23, 21, 19, 16, 13, 9, 7, 10, 13, 16, 18, 21,
                                22, 24, 25, 25, 25, 23, 21, 18, 15, 12, 10, 9});

        Image psImage = SaveData.loadImage("/ps.png");
        psSprite = new Sprite();
        psSprite
                .setFrames(
                        psImage,
                        0,
                        null,
                        new int[]{0, 12, 25, 40, 58, 77, 97, 119, 141, 0, 22,
                                44, 65, 85, 104, 121, 135, 148, 160, 0, 16, 34,
                                53, 73, 94, 116, 138, 0, 22, 43, 64, 83, 99, 113,
                                125, 137},
                        new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 22, 21, 20,
                                18, 16, 13, 13, 12, 12, 36, 38, 39, 39, 39, 38,
                                37, 35, 59, 59, 59, 59, 56, 52, 52, 50, 50},
                        new int[]{12, 13, 15, 18, 19, 20, 22, 22, 22, 22, 22,
                                21, 20, 19, 17, 14, 13, 12, 14, 16, 18, 19, 20,
                                21, 22, 22, 22, 22, 21, 21, 19, 16, 14, 12, 12,
                                12},
                        new int[]{22, 22, 22, 21, 20, 18, 16, 13, 12, 14, 16,
                                18, 19, 20, 21, 22, 22, 22, 22, 22, 21, 20, 19,
                                17, 14, 13, 12, 14, 16, 19, 20, 22, 22, 22, 22,
                                22});

        Image pjImage = SaveData.loadImage("/pj.png");
        pjSprite = new Sprite();
        pjSprite
                .setFrames(
                        pjImage,
                        0,
                        null,
                        new int[]{0, 8, 18, 31, 47, 66, 87, 110, 133, 0, 24, 47,
                                68, 88, 106, 122, 135, 145, 154, 0, 13, 29, 48,
                                69, 91, 114, 137, 0, 24, 46, 67, 85, 100, 111,
                                121, 130},
                        new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 24, 23, 20, 18, 14,
                                14, 10, 9, 9, 9, 35, 36, 36, 37, 37, 36, 36, 33,
                                58, 57, 55, 54, 53, 49, 49, 46, 46},
                        new int[]{8, 10, 13, 16, 19, 21, 23, 23, 24, 24, 23,
                                21, 20, 18, 16, 13, 10, 9, 11, 13, 16, 19, 21,
                                22, 23, 23, 24, 24, 22, 21, 18, 15, 11, 10, 9,
                                9},
                        new int[]{24, 24, 23, 22, 20, 18, 14, 10, 9, 11, 13,
                                16, 19, 21, 22, 23, 23, 24, 24, 23, 21, 20, 18,
                                16, 13, 10, 9, 11, 15, 18, 21, 23, 23, 23, 24,
                                24});

        Image talpaImage = SaveData.loadImage("/talpa.png");
        talpaSprite = new Sprite();
        talpaSprite
                .setFrames(
                        talpaImage,
                        0,
                        null,
                        new int[]{0, 15, 31, 48, 66, 85, 104, 122, 138, 0, 14,
                                29, 43, 57, 71, 84, 98, 112, 127, 0, 18, 37, 56,
                                75, 94, 112, 128, 0, 14, 29, 43, 57, 71, 86, 101,
                                116},
                        new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 14, 14, 15,
                                15, 14, 14, 14, 14, 15, 31, 33, 34, 34, 33, 32,
                                29, 29, 46, 48, 48, 48, 48, 48, 48, 46, 44},
                        new int[]{15, 16, 17, 18, 19, 19, 18, 16, 15, 14, 15,
                                14, 14, 14, 13, 14, 14, 15, 17, 18, 19, 19, 19,
                                19, 18, 16, 15, 14, 15, 14, 14, 14, 15, 15, 15,
                                15},
                        new int[]{15, 14, 14, 15, 14, 13, 14, 14, 15, 17, 18,
                                19, 19, 19, 19, 18, 16, 15, 14, 15, 15, 14, 14,
                                13, 14, 14, 15, 17, 18, 19, 19, 18, 17, 16, 15,
                                15});

        // Sixteen frames set at independent positions in the sheet rather than in packed rows, so
        // each frame's x and y must be kept in step with its width and height by index.
        Image obstacleImage = SaveData.loadImage("/obstacole.png");
        obstacleSprite = new Sprite();
        obstacleSprite
                .setFrames(
                        obstacleImage,
                        0,
                        null,
                        new int[]{0, 0, 0, 123, 166, 235, 194, 194, 96, 97,
                                274, 279, 364, 273, 345, 345},
                        new int[]{0, 15, 111, 0, 0, 0, 68, 146, 44, 122, 160, 0,
                                157, 68, 85, 0},
                        new int[]{123, 96, 97, 43, 69, 44, 78, 79, 98, 97, 91,
                                64, 65, 72, 92, 84},
                        new int[]{15, 96, 97, 43, 44, 68, 78, 79, 78, 78, 37,
                                64, 65, 92, 72, 85});

        // Thirty-six frames in rows of 7, 8, 7, 8 and 6. The first row runs 0, 71, 142, 210, so
        // each x is the previous x plus the previous width (71, 71, 68).
        Image mapImage = SaveData.loadImage("/m.png");
        mapSprite = new Sprite();
        mapSprite
                .setFrames(
                        mapImage,
                        0,
                        null,
                        new int[]{0, 71, 142, 210, 276, 339, 397, 0, 45, 93,
                                146, 202, 260, 318, 377, 0, 68, 138, 210, 280,
                                348, 413, 0, 59, 114, 163, 208, 256, 309, 366,
                                0, 60, 125, 193, 264, 335},
                        new int[]{0, 0, 0, 0, 0, 0, 0, 49, 49, 52, 55, 58, 58,
                                61, 67, 121, 122, 123, 123, 121, 120, 122, 169,
                                169, 171, 171, 176, 177, 178, 180, 229, 238, 240,
                                248, 247, 244},
                        new int[]{71, 71, 68, 66, 63, 58, 51, 45, 48, 53, 56,
                                58, 58, 59, 64, 68, 70, 72, 70, 68, 65, 63, 59,
                                55, 49, 45, 48, 53, 57, 59, 60, 65, 68, 71, 71,
                                72},
                        new int[]{49, 52, 55, 58, 58, 61, 67, 69, 72, 70, 68,
                                65, 63, 59, 55, 48, 45, 48, 53, 56, 58, 58, 60,
                                64, 67, 69, 72, 70, 66, 64, 59, 53, 47, 45, 47,
                                48});
    }

    /**
     * Loads the menu images and sheets. Between the larger loads it pairs System.gc with
     * Thread.yield, which gives the VM a chance to reclaim memory before the next image is
     * decoded.
     */
    public static final void loadMenuImages() {
        bckMenuImage = SaveData.loadImage("/bck_menu.png");
        txt300Image = SaveData.loadImage("/txt300.png");
        mgLogoImage = SaveData.loadImage("/mg_logo.png");
        mgLogoTextImage = SaveData.loadImage("/mg_logo_text.png");
        ggLogoImage = SaveData.loadImage("/gg_logo.png");
        tsLogoTextImage = SaveData.loadImage("/ts_logo_text.png");

        Image tsLogoImage = SaveData.loadImage("/ts_logo.png");
        tsLogoSprite = new Sprite();
        // Four 21x24 frames in one row.
        tsLogoSprite
                .setFrames(
                        tsLogoImage,
                        0,
                        null,
                        new int[]{0, 21, 42, 63},
                        new int[]{0, 0, 0, 0},
                        new int[]{21, 21, 21, 21},
                        new int[]{24, 24, 24, 24});

        // System.gc is only a request to the VM. MemoryUtil.init is placed between two such
        // requests, after the logo images and before the flags, arrows and maps sheets.
        System.gc();
        Thread.yield();
        MemoryUtil.init();
        System.gc();
        Thread.yield();

        Image flagsImage = SaveData.loadImage("/flags.png");
        flagsSprite = new Sprite();
        // Fourteen frames in one row, 24 pixels high, with widths of 31 or 32; x builds up as a
        // running sum, for example 93 + 31 = 124 and 124 + 32 = 156.
        flagsSprite
                .setFrames(
                        flagsImage,
                        0,
                        null,
                        new int[]{0, 31, 62, 93, 124, 156, 187, 219, 250, 282,
                                313, 345, 377, 409},
                        new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        new int[]{31, 31, 31, 31, 32, 31, 32, 31, 32, 31, 32,
                                32, 32, 32},
                        new int[]{24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24,
                                24, 24, 24});

        System.gc();
        Thread.yield();

        Image arrowsImage = SaveData.loadImage("/arrows.png");
        arrowsSprite = new Sprite();
        // Two 16x14 frames side by side.
        arrowsSprite
                .setFrames(
                        arrowsImage,
                        0,
                        null,
                        new int[]{0, 16},
                        new int[]{0, 0},
                        new int[]{16, 16},
                        new int[]{14, 14});

        System.gc();
        Thread.yield();

        Image mapsImage = SaveData.loadImage("/maps.png");
        mapsSprite = new Sprite();
        // Four frames 95 pixels high with widths of 107, 114, 92 and 82, packed at x 0, 107, 221
        // (107 + 114) and 313 (221 + 92).
        mapsSprite
                .setFrames(
                        mapsImage,
                        0,
                        null,
                        new int[]{0, 107, 221, 313},
                        new int[]{0, 0, 0, 0, 0},
                        new int[]{107, 114, 92, 82},
                        new int[]{95, 95, 95, 95});

        System.gc();
        Thread.yield();

        outfitImage = SaveData.loadImage("/outfit.png");
    }

    /**
     * Reads the coordinate tables from vec.din: one length byte, then 18 blocks of interleaved
     * byte pairs with no markers between them. Each block is 2 × length bytes, so a length of 36
     * gives 18 × 72 = 1296 bytes after the header. The blocks must be read in exactly this order;
     * swapping two of them would hand each one the other's data.
     */
    public static final void loadVectorTables() {
        try {
            // "".getClass() is String.class, so the leading slash resolves the name from the root
            // of the class path. getResourceAsStream returns null when the resource is absent, and
            // the first read then throws an exception that the catch below prints.
            InputStream stream = "".getClass().getResourceAsStream("/vec.din");
            DataInputStream dis = new DataInputStream(stream);

            // readByte is signed, so the length shared by all 36 arrays must be between 0 and 127;
            // a negative value makes the first allocation throw.
            int columnLength = dis.readByte();

            mapOriginX = new byte[columnLength];
            mapOriginY = new byte[columnLength];
            readInterleaved(dis, mapOriginX, mapOriginY);

            mapFrontJointX = new byte[columnLength];
            mapFrontJointY = new byte[columnLength];
            readInterleaved(dis, mapFrontJointX, mapFrontJointY);

            mapRearJointX = new byte[columnLength];
            mapRearJointY = new byte[columnLength];
            readInterleaved(dis, mapRearJointX, mapRearJointY);

            fenderOriginX = new byte[columnLength];
            fenderOriginY = new byte[columnLength];
            readInterleaved(dis, fenderOriginX, fenderOriginY);

            talpaOriginX = new byte[columnLength];
            talpaOriginY = new byte[columnLength];
            readInterleaved(dis, talpaOriginX, talpaOriginY);

            talpaJointX = new byte[columnLength];
            talpaJointY = new byte[columnLength];
            readInterleaved(dis, talpaJointX, talpaJointY);

            pjOriginX = new byte[columnLength];
            pjOriginY = new byte[columnLength];
            readInterleaved(dis, pjOriginX, pjOriginY);

            pjJointX = new byte[columnLength];
            pjJointY = new byte[columnLength];
            readInterleaved(dis, pjJointX, pjJointY);

            psOriginX = new byte[columnLength];
            psOriginY = new byte[columnLength];
            readInterleaved(dis, psOriginX, psOriginY);

            psJointX = new byte[columnLength];
            psJointY = new byte[columnLength];
            readInterleaved(dis, psJointX, psJointY);

            tOriginX = new byte[columnLength];
            tOriginY = new byte[columnLength];
            readInterleaved(dis, tOriginX, tOriginY);

            tCJointX = new byte[columnLength];
            tCJointY = new byte[columnLength];
            readInterleaved(dis, tCJointX, tCJointY);

            tUJointX = new byte[columnLength];
            tUJointY = new byte[columnLength];
            readInterleaved(dis, tUJointX, tUJointY);

            cOriginX = new byte[columnLength];
            cOriginY = new byte[columnLength];
            readInterleaved(dis, cOriginX, cOriginY);

            uOriginX = new byte[columnLength];
            uOriginY = new byte[columnLength];
            readInterleaved(dis, uOriginX, uOriginY);

            uJointX = new byte[columnLength];
            uJointY = new byte[columnLength];
            readInterleaved(dis, uJointX, uJointY);

            bcmOriginX = new byte[columnLength];
            bcmOriginY = new byte[columnLength];
            readInterleaved(dis, bcmOriginX, bcmOriginY);

            vecX18 = new byte[columnLength];
            vecY18 = new byte[columnLength];
            readInterleaved(dis, vecX18, vecY18);

            // Reached only when every block has been read. After an earlier exception the stream
            // is not closed, the arrays already assigned keep their new contents and the rest keep
            // their old ones.
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads interleaved byte pairs from stream into two arrays.
     * @param stream source stream
     * @param xArray destination for the first byte of each pair
     * @param yArray destination for the second byte of each pair
     */
    public static final void readInterleaved(DataInputStream stream, byte[] xArray, byte[] yArray) {
        // Reads 2 × xArray.length bytes in the order x0, y0, x1, y1, and so on, so yArray must be
        // at least as long as xArray. On an IOException such as end of stream, the unread entries
        // stay as they were (zero in a new array). Nothing is rethrown, so the caller goes on
        // reading the next block from wherever the stream stopped.
        try {
            for (int i = 0; i < xArray.length; i++) {
                xArray[i] = stream.readByte();
                yArray[i] = stream.readByte();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads all string/text tables from the resource /str&lt;level&gt;.din.
     * @param level number in the resource name
     */
    public static final void loadStringTables(int level) {
        // The section order is fixed: five string matrices, then 13 string arrays, then 13 single
        // strings. Each one that is skipped is still read and thrown away so the stream position
        // stays aligned; dropping such a read would shift every later field by one.
        try {
            // For example, level 2 opens "/str2.din". Exceptions the helpers do not catch
            // themselves, such as a missing resource, land in the catch below. The fields assigned
            // before the failure keep their new values, and the rest keep the previous level's
            // text.
            InputStream stream = "".getClass().getResourceAsStream("/str" + level + ".din");
            DataInputStream dis = new DataInputStream(stream);

            pauseMenus = readStringMatrix(dis);
            settingChoices = readStringMatrix(dis);
            resultTexts = readStringMatrix(dis);
            controlTexts = readStringMatrix(dis);
            tips = readStringMatrix(dis);

            menuLabels = readStringArray(dis);
            readStringArray(dis); // skipped

            helpLines = readStringArray(dis);
            aboutLines = readStringArray(dis);
            careerMenu = readStringArray(dis);
            hintLabels = readStringArray(dis);
            optionLabels = readStringArray(dis);
            settingLabels = readStringArray(dis);
            soundPrompt = readStringArray(dis);
            winTexts = readStringArray(dis);
            loseTexts = readStringArray(dis);
            scoreLabels = readStringArray(dis);
            overwritePrompt = readStringArray(dis);

            headerText = readString(dis);
            titleText = readString(dis);
            readString(dis); // skipped

            languageTitle = readString(dis);
            rankingTitle = readString(dis);
            leftSoftLabel = readString(dis);
            rightSoftLabel = readString(dis);
            volumeLabel = readString(dis);
            noSaveText = readString(dis);
            savingText = readString(dis);
            footerText = readString(dis);
            warningText = readString(dis);
            skipText = readString(dis);

            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads a single length-prefixed string (one byte per char) from the stream.
     * @param dis source stream
     * @return decoded string, or empty string on error
     */
    public static final String readString(DataInputStream dis) {
        // Starts as "" so that an IOException before the string is complete returns an empty
        // string instead of failing.
        String result = "";

        try {
            // The count is a signed byte, so a string holds at most 127 characters. A negative
            // count throws NegativeArraySizeException, which is not an IOException and so passes
            // up to the caller.
            int charCount = dis.readByte();
            char[] chars = new char[charCount];

            for (int i = 0; i < charCount; i++) {
                // Each char is made from one byte read from the stream.
                chars[i] = (char) dis.readByte();
            }

            result = new String(chars);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Reads an array of length-prefixed strings (one byte per char) from the stream.
     * @param dis source stream
     * @return string array
     */
    public static final String[] readStringArray(DataInputStream dis) {
        // This one-element placeholder is returned only if the count byte itself cannot be read. A
        // failure partway through returns the new array, with null in each entry not yet read.
        String[] result = new String[]{""};

        try {
            int count = dis.readByte();
            result = new String[count];

            // Each string carries its own length byte; for example, the count 2 followed by 1 'A'
            // 2 'B' 'C' gives {"A", "BC"}.
            for (int i = 0; i < result.length; i++) {
                int charCount = dis.readByte();
                char[] chars = new char[charCount];

                for (int j = 0; j < charCount; j++) {
                    chars[j] = (char) dis.readByte();
                }

                result[i] = new String(chars);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Reads a 2D matrix of length-prefixed strings (one byte per char) from the stream.
     * @param dis source stream
     * @return 2D string matrix, or null on error
     */
    public static final String[][] readStringMatrix(DataInputStream dis) {
        // Each row carries its own column count, so the result can be jagged: rows 2, then 1
        // column, then 3 columns, gives a 1-wide and a 3-wide row. Any IOException discards the
        // partial result and returns null.
        try {
            int rows = dis.readByte();
            String[][] result = new String[rows][];

            for (int row = 0; row < rows; row++) {
                int cols = dis.readByte();
                result[row] = new String[cols];

                for (int col = 0; col < cols; col++) {
                    int charCount = dis.readByte();
                    char[] chars = new char[charCount];

                    for (int i = 0; i < charCount; i++) {
                        chars[i] = (char) dis.readByte();
                    }

                    result[row][col] = new String(chars);
                }
            }

            return result;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Loads the int tables from a named resource.
     * @param name path of resource (without leading slash)
     */
    public static final void loadTable(String name) {
        // name.getClass() is again String.class, and "/" is prepended, so the name must be given
        // without a leading slash. The layout is a base byte, then a short-counted block of byte
        // offsets, then three short-counted blocks of shorts filling yTable, xTable and widthTable
        // in that order (y before x), then flagByte.
        try {
            InputStream stream = name.getClass().getResourceAsStream("/" + name);
            DataInputStream dis = new DataInputStream(stream);

            // Both the base and each offset byte are signed, so each entry lies between -256 and
            // 254; for example, base 10 with bytes 3 and -2 gives 13 and 8.
            int base = dis.readByte();

            // Counts are signed shorts, so each table holds at most 32767 entries; a negative
            // count makes the allocation throw.
            offsetTable = new int[dis.readShort()];

            for (int i = 0; i < offsetTable.length; i++) {
                offsetTable[i] = base + dis.readByte();
            }

            yTable = new int[dis.readShort()];

            for (int i = 0; i < yTable.length; i++) {
                yTable[i] = dis.readShort();
            }

            xTable = new int[dis.readShort()];

            for (int i = 0; i < xTable.length; i++) {
                xTable[i] = dis.readShort();
            }

            widthTable = new int[dis.readShort()];

            for (int i = 0; i < widthTable.length; i++) {
                widthTable[i] = dis.readShort();
            }

            flagByte = dis.readByte();
            // Closing the underlying stream also ends the DataInputStream that wraps it. Only
            // IOException is caught, so failures of other kinds, such as a missing resource, reach
            // the caller, and the stream is not closed when an exception occurs.
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}

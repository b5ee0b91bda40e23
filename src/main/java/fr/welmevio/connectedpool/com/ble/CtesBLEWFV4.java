/*
 * Holds the protocol constants used by the BLE code as static finals: step numbers, notification
 * strings, internal treatment codes (ITRT_*), one-byte frame codes (Y*) with their acknowledgement
 * codes, timing values, client identifiers, spooler states and DFU notification codes. Since they
 * are compile-time constants they can serve as switch case labels, as BleUUID does with the client
 * identifiers. Every request frame code shown is odd, and each acknowledgement is defined as its
 * request code plus one. Within each family the values are all distinct.
 */
package fr.welmevio.connectedpool.com.ble;

/**
 * Classe contenant les constantes protocolaires de WF
 */
public class CtesBLEWFV4 {

    public static final int ETAPE_ATTENTE_CONNEXION = 0;
    public static final int ETAPE_SOUS_ACTION = 1;
    public static final int ETAPE_ATTENTE_NEW_SSACTION = 2;

    public static final String TAG = "nRFUART";
    /**
     * The five NOTIFICATION_ strings share one prefix and differ only in the last segment, so
     * matching must compare the whole string; a startsWith test on _PARAMETRE would also accept
     * _PARAMETRE2 and _PARAMETRE3.
     */
    public static final String NOTIFICATION_ETAPE_PARAMETRE = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE";
    public static final String NOTIFICATION_ETAPE_PARAMETRE2 = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE2";
    public static final String NOTIFICATION_ETAPE_PARAMETRE3 = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE3";
    public static final String NOTIFICATION_ETAPE_RESULTAT = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT";
    public static final String NOTIFICATION_ETAPE_SN = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN";

    public static final int OK_CNX = 0;
    public static final int OK_DCNX = 1;

    /* entiers pour automate connexion*/
    public static final short SNBREEMISSIONS = 2;
    public static final short SFINTRAITEMENT = 3;

    /**
     * ITLLTRAME is not an ITRT_ code, but its value 20 equals ITRT_FIN_INSTALLATION, so putting
     * both in one switch would be a duplicate case label and would not compile.
     */
    public static final int ITLLTRAME = 20;
    /**
     * Every ITRT_ value in this class is distinct, but the numbering is not in declaration order:
     * 1 to 24, then blocks 53-61, 63-71, 72-85 and 86-129; no ITRT_ code takes 25 to 52 or 62, so
     * a new code must be checked against all blocks.
     */
    public static final int ITRT_ATTENTEIDENTIFICATION = 1;
    public static final int ITRT_IDENTIFICATION_IT0 = 2; //SN
    public static final int ITRT_IDENTIFICATION_IT1 = 3; //numero de l’ITLL
    public static final int ITRT_IDENTIFICATION_IT2 = 4; //nom du produit
    public static final int ITRT_MAH = 5; //message d’Alive : contact vivant
    public static final int ITRT_CMD_MAN = 6;//manuel: M1 M2
    public static final int ITRT_WR_IRRI_IT0 = 7; //ecriture des programmes : IT0
    public static final int ITRT_WR_IRRI_IT1 = 8; //ecriture des programmes : IT1
    public static final int ITRT_RD_IRRI_IT0 = 10;//lecture des programmes : IT0
    public static final int ITRT_RD_IRRI_IT1 = 11; //lecture des programmes : IT1
    public static final int ITRT_RD_IRRI_IT2 = 12;//lecture des programmes : IT2
    public static final int ITRT_RD_STATUT = 13;//statut du contact
    /**
     * The read codes IT0 to IT2 are 10, 11 and 12, but IT3 jumps to 63, so ITn cannot be computed
     * as ITRT_RD_IRRI_IT0 + n past IT2.
     */
    public static final int ITRT_RD_IRRI_IT3 = 63; //lecture des programmes : IT3
    public static final int ITRT_RD_IRRI_IT4 = 64;
    public static final int ITRT_RD_IRRI_IT5 = 65;
    public static final int ITRT_RD_IRRI_IT6 = 66;
    public static final int ITRT_RD_IRRI_IT7 = 67;
    public static final int ITRT_RD_IRRI_IT8 = 68;
    public static final int ITRT_RD_IRRI_IT9 = 69;
    public static final int ITRT_RD_IRRI_IT10 = 70;
    public static final int ITRT_RD_IRRI_IT11 = 71;

    /**
     * Value 9 follows ITRT_WR_IRRI_IT0 (7) and IT1 (8) even though it is declared apart from them,
     * and it fills the 7 to 13 run.
     */
    public static final int ITRT_WR_IRRI_IT2 = 9;

    public static final int ITRT_WR_NOM = 14; //changement de nom
    public static final int ITRT_INST_NOM = 15; //donner un nom
    public static final int ITRT_DEMANDE_INSTALLATION = 16;
    public static final int ITRT_PASSAGE_BOOTLOADER = 17; //passage en bootloader
    /**
     * Write IT3 to IT11 run 53 to 61 and read IT3 to IT11 run 63 to 71, so for these the read code
     * is the write code plus 10, e.g. IT5 gives 55 and 65; this offset does not hold for IT0 to
     * IT2 (7 against 10).
     */
    public static final int ITRT_WR_IRRI_IT3 = 53; //ecriture des programmes : IT3
    public static final int ITRT_WR_IRRI_IT4 = 54;
    public static final int ITRT_WR_IRRI_IT5 = 55;
    public static final int ITRT_WR_IRRI_IT6 = 56;
    public static final int ITRT_WR_IRRI_IT7 = 57;
    public static final int ITRT_WR_IRRI_IT8 = 58;
    public static final int ITRT_WR_IRRI_IT9 = 59;
    public static final int ITRT_WR_IRRI_IT10 = 60;
    public static final int ITRT_WR_IRRI_IT11 = 61; // ecriture des programmes IT11

    public static final int ITRT_TEMPORISATION = 18;
    public static final int ITRT_RD_CLESECURITE = 19;
    public static final int ITRT_FIN_INSTALLATION = 20;
    public static final int ITRT_DEMANDE_PRODUCTION = 21;
    public static final int ITRT_IDENTIFICATION_PROD_IT0 = 22; // REFERENCE
    public static final int ITRT_IDENTIFICATION_PROD_IT1 = 23; // SN
    public static final int ITRT_RAZ = 24; //raz des flashes
    public static final int ITRT_RESET_VALVE_IT0 = 84; // RAZ VALVE sur IT0

    public static final int ITRT_RESET_VALVE_IT1 = 85; // RAZ VALVE sur IT1

    /**
     * In both OL program blocks ITn equals the block's IT0 plus n for n from 0 to 15. Writes run
     * 86 to 101 and reads 102 to 117, so the read code is the write code plus 16, e.g. IT5 is
     * written with 91 and read with 107.
     */
    public static final int ITRT_WR_PROG_OL_IT0 = 86; // ECRITURE DES PROGRAMMES IT0
    public static final int ITRT_WR_PROG_OL_IT1 = 87; // ECRITURE DES PROGRAMMES IT1
    public static final int ITRT_WR_PROG_OL_IT2 = 88; // ECRITURE DES PROGRAMMES IT2
    public static final int ITRT_WR_PROG_OL_IT3 = 89; // ECRITURE DES PROGRAMMES IT3
    public static final int ITRT_WR_PROG_OL_IT4 = 90; // ECRITURE DES PROGRAMMES IT4
    public static final int ITRT_WR_PROG_OL_IT5 = 91; // ECRITURE DES PROGRAMMES IT5
    public static final int ITRT_WR_PROG_OL_IT6 = 92; // ECRITURE DES PROGRAMMES IT6
    public static final int ITRT_WR_PROG_OL_IT7 = 93; // ECRITURE DES PROGRAMMES IT7
    public static final int ITRT_WR_PROG_OL_IT8 = 94; // ECRITURE DES PROGRAMMES IT8
    public static final int ITRT_WR_PROG_OL_IT9 = 95; // ECRITURE DES PROGRAMMES IT9
    public static final int ITRT_WR_PROG_OL_IT10 = 96; // ECRITURE DES PROGRAMMES IT10
    public static final int ITRT_WR_PROG_OL_IT11 = 97; // ECRITURE DES PROGRAMMES IT11
    public static final int ITRT_WR_PROG_OL_IT12 = 98; // ECRITURE DES PROGRAMMES IT12
    public static final int ITRT_WR_PROG_OL_IT13 = 99; // ECRITURE DES PROGRAMMES IT13
    public static final int ITRT_WR_PROG_OL_IT14 = 100; // ECRITURE DES PROGRAMMES IT14
    public static final int ITRT_WR_PROG_OL_IT15 = 101; // ECRITURE DES PROGRAMMES IT15

    public static final int ITRT_RD_PROG_OL_IT0 = 102; // LECTURE DES PROGRAMMES IT0
    public static final int ITRT_RD_PROG_OL_IT1 = 103; // LECTURE DES PROGRAMMES IT1
    public static final int ITRT_RD_PROG_OL_IT2 = 104; // LECTURE DES PROGRAMMES IT2
    public static final int ITRT_RD_PROG_OL_IT3 = 105; // LECTURE DES PROGRAMMES IT3
    public static final int ITRT_RD_PROG_OL_IT4 = 106; // LECTURE DES PROGRAMMES IT4
    public static final int ITRT_RD_PROG_OL_IT5 = 107; // LECTURE DES PROGRAMMES IT5
    public static final int ITRT_RD_PROG_OL_IT6 = 108; // LECTURE DES PROGRAMMES IT6
    public static final int ITRT_RD_PROG_OL_IT7 = 109; // LECTURE DES PROGRAMMES IT7
    public static final int ITRT_RD_PROG_OL_IT8 = 110; // LECTURE DES PROGRAMMES IT8
    public static final int ITRT_RD_PROG_OL_IT9 = 111; // LECTURE DES PROGRAMMES IT9
    public static final int ITRT_RD_PROG_OL_IT10 = 112; // LECTURE DES PROGRAMMES IT10
    public static final int ITRT_RD_PROG_OL_IT11 = 113; // LECTURE DES PROGRAMMES IT11
    public static final int ITRT_RD_PROG_OL_IT12 = 114; // LECTURE DES PROGRAMMES IT12
    public static final int ITRT_RD_PROG_OL_IT13 = 115; // LECTURE DES PROGRAMMES IT13
    public static final int ITRT_RD_PROG_OL_IT14 = 116; // LECTURE DES PROGRAMMES IT14
    public static final int ITRT_RD_PROG_OL_IT15 = 117; // LECTURE DES PROGRAMMES IT15

    /**
     * The NR codes follow the same rule with three entries: writes are 118 to 120 and reads 121 to
     * 123, so each read code is its write code plus 3.
     */
    public static final int ITRT_WR_IRRI_NR_IT0 = 118;

    public static final int ITRT_WR_IRRI_NR_IT1 = 119;
    public static final int ITRT_WR_IRRI_NR_IT2 = 120;
    public static final int ITRT_RD_IRRI_NR_IT0 = 121;
    public static final int ITRT_RD_IRRI_NR_IT1 = 122;
    public static final int ITRT_RD_IRRI_NR_IT2 = 123;
    public static final int ITRT_RD_STATUT_OL = 124;
    public static final int ITRT_CMD_MAN_OL = 125;
    public static final int ITRT_CMD_MAN_BRUMI = 126;
    public static final int ITRT_WR_CONFIG_BRUMI = 127;

    public static final int ITRT_RD_CONFIG_BRUMI = 128;
    public static final int ITRT_IRRI_BRUMI = 129;

    public static final int ITRT_RD_TEMP = 82;
    public static final int ITRT_RD_HEURE = 78;

    public static final int ITRT_CONSOM = 83;

    public static final int ITRT_WR_PARAM_PROD = 79; // Ecriture refs, tension cde, parametres d'usine
    public static final int ITRT_RD_PARAM_PROD = 80; // Lecture refs, tension cde, parametres d'usine

    public static final int ITRT_WR_PARAM_USINE_IT0 = 76;
    public static final int ITRT_WR_PARAM_USINE_IT1 = 77;

    // fonction PWM CTRTBLE
    public static final int ITRT_PWM_BLNR = 73;
    public static final int ITRT_VOIE_BLNR = 72;
    public static final int ITRT_VOIE_BLIP = 74;
    public static final int ITRT_VOIE_BLIS = 75;
    public static final int ITRT_BLE_TX = 81;

    /**
     * 0xF0 is 240, above the byte maximum of 127, so the cast is required and the stored value is
     * -16. A byte must be compared with this constant, or masked with 0xFF before it is compared
     * with 240.
     */
    public static final byte YNACK = (byte) 0xF0;
    /**
     * Each request code in this group and the groups below is odd, which leaves the even value
     * just above it free for its acknowledgement.
     */
    public static final byte YCMDMAN = 0x05;
    public static final byte YIDWF = 0x01;
    public static final byte YIDWFPROD = 0x51;
    public static final byte YMAH = 0x03;
    public static final byte YWRIRRI = 0x07;
    public static final byte YRDIRRI = 0x09;
    public static final byte YWRNOM = 0x0B;
    public static final byte YRDSTATUT = 0x0D;
    public static final byte YINST_NOM = (byte) 0xF3;
    public static final byte YBOOTLOADER = (byte) 0xF1;

    public static final byte YMANOL = 0x1D;
    public static final byte YWROL = 0x15;
    public static final byte YRDOL = 0x17;
    public static final byte YRDSTATOL = 0x1B;
    public static final byte YRESETVALVE = 0x19;
    public static final byte YWRIRRIIP = 0x11;
    public static final byte YRDIRRIIP = 0x13;

    public static final byte YMANBRUM = 0x21;
    public static final byte YWRCONFIGBRUM = 0x23;
    public static final byte YRDCONFIGBRUM = 0x25;
    public static final byte YIRRIBRUMI = 0x27;
    /**
     * MANBRUM_ON, OFF and AUTO (1, 2, 3) share their values with YIDWF, YACKIDWF and YMAH, so they
     * cannot appear as case labels in the same switch as those frame codes.
     */
    public static final byte MANBRUM_ON = 0x01;
    public static final byte MANBRUM_OFF = 0x02;
    public static final byte MANBRUM_AUTO = 0x03;

    /**
     * These four codes are above 0x7F and need the cast, so each is stored as a negative byte;
     * e.g. (byte) 0xF7 is -9.
     */
    public static final byte YRD_CODE = (byte) 0xF7;
    public static final byte YDEMINST = (byte) 0xF5;
    public static final byte YFININST = (byte) 0xF9;
    public static final byte YDEMPROD = (byte) 0xFB;
    public static final byte YFINPROD = 0x71;


    public static final byte YCAPA = 0x61;
    public static final byte YWRPARAM = 0x53;
    public static final byte YRDTEMP = 0x6B;
    public static final byte YCONSOM = 0x6D;
    public static final byte YRDHEURE = 0x5B;
    public static final byte YRAZ = 0x59;

    public static final byte YWRPARAMPROD = 0x55;
    public static final byte YRDPARAMPROD = 0x57;

    public static final byte YVOIEIP = 0x63;
    public static final byte YVOIEIS = 0x65;
    public static final byte YPWM = 0x67;

    public static final byte YBLETX = 0x69;

    /**
     * Written as a literal, but it still equals YBLETX + 1 (0x69 + 1 = 0x6A), the same as the rule
     * stated below.
     */
    public static final byte YACKBLETX = 0x6A;

    /* acquittement : code de la requete + 1 */
    public static final byte YACKIDWF = 0x01 + 0x01;
    public static final byte YACKIDWFPROD = 0x51 + 0x01;
    public static final byte YACKMAH = 0x03 + 0x01;
    public static final byte YACKCMDMAN = 0x05 + 0x01;
    public static final byte YACKWRIRRI = 0x07 + 0x01;
    public static final byte YACKRDIRRI = 0x09 + 0x01;
    public static final byte YACKWRNOM = 0x0B + 0x01;
    public static final byte YACKRDSTATUT = 0x0D + 0x01;
    /**
     * (byte) 0xF5 is -11; adding 1 gives the int -10, which fits in a byte, so no outer cast is
     * needed and the bit pattern is 0xF6. Without the inner cast, 0xF5 + 1 = 246 would not fit and
     * would not compile.
     */
    public static final byte YACKDEMINST = (byte) 0xF5 + 0x01;
    public static final byte YACKFININST = (byte) 0xF9 + 0x01;
    public static final byte YACKDEMPROD = (byte) 0xFB + 0x01;
    public static final byte YACKFINPROD = 0x71 + 0x01;
    public static final byte YACKCAPA = 0x61 + 0x01;

    public static final byte YACKMANOL = 0x1D + 0x01;
    public static final byte YACKWROL = 0x15 + 0x01;
    public static final byte YACKRDOL = 0x17 + 0x01;
    public static final byte YACKRDSTATOL = 0x1B + 0x01;
    public static final byte YACKRESETVALVE = 0x19 + 0x01;
    public static final byte YACKWRIRRIIP = 0x11 + 0x01;
    public static final byte YACKRDIRRIIP = 0x13 + 0x01;

    /**
     * Same pattern as above: e.g. (byte) 0xF1 + 1 is -15 + 1 = -14, bit pattern 0xF2.
     */
    public static final byte YACKRD_CODE = (byte) 0xF7 + 0x01;
    public static final byte YACKBOOTLOADER = (byte) 0xF1 + 0x01;
    public static final byte YACKINST_NOM = (byte) 0xF3 + 0x01;

    public static final byte YACKWRPARAM = 0x53 + 0x01;
    public static final byte YACKRDTEMP = 0x6B + 0x01;
    public static final byte YACKCONSOM = 0x6D + 0x01;
    public static final byte YACKRDHEURE = 0x5B + 0x01;
    public static final byte YACKRAZ = 0x59 + 0x01;

    public static final byte YACKWRPARAMPROD = 0x55 + 0x01;
    public static final byte YACKRDPARAMPROD = 0x57 + 0x01;

    public static final byte YACKMANBRUM = 0x21 + 0x01;
    public static final byte YACKWRCONFIGBRUM = 0x23 + 0x01;
    public static final byte YACKRDCONFIGBRUM = 0x25 + 0x01;
    public static final byte YACKIRRIBRUMI = 0x27 + 0x01;

    public static final byte YACKVOIEIP = 0x63 + 0x01;
    public static final byte YACKVOIEIS = 0x65 + 0x01;
    public static final byte YACKPWM = 0x67 + 0x01;

    /**
     * These timing values are plain ints with no unit in their type; the two TEMPORISATION_ values
     * are equal (20) but are separate constants, so either one can change alone.
     */
    public static final int HRSTPS_CNX = 2;
    public static final int HORSTEMPS_GENERAL = 10;
    public static final int TEMPORISATION_ATTENTE_CNX = 20;
    public static final int TEMPORISATION_ATTENTE_SSACTION = 20;
    public static final int DUREE_SCAN_DS_BLDFU = 30000;

    /**
     * These are the only two case labels in BleUUID's constructor; any other client value leaves
     * its UUIDs at UUID(0, 0). A new client needs both a constant here and a branch there.
     */
    public static final int CLIENT_WELMEVIO = 1;
    public static final int CLIENT_WATERAIR = 7;

    /**
     * YSPOOLERVIDE is 0, the default of a byte field, so a byte field that was never assigned
     * reads as this state.
     */
    public static final byte YSPOOLERVIDE = 0;
    public static final byte YSPOOLERATTENTE = 1;
    public static final byte YSPOOLERWACQUIT = 2;

    /**
     * Codes ITI associés aux différentes notifications DFU
     */
    public static final int DFUNOTIFICATION_VERIFIE_ETAT = 1;
    public static final int DFUNOTIFICATION_PASSE_EN_DFU = 2;
    public static final int DFUNOTIFICATION_ADVERTISE_EN_DFU = 3;
    public static final int DFUNOTIFICATION_DFU_CONNEXION = 4;
    public static final int DFUNOTIFICATION_DFU_START = 5;
    public static final int DFUNOTIFICATION_DFU_VALIDATION = 6;
    public static final int DFUNOTIFICATION_DFU_DECONNEXION = 7;
    public static final int DFUNOTIFICATION_DFU_FIN = 8;
    public static final int DFUNOTIFICATION_DFU_PROGRESSION = 9;
    public static final int DFUNOTIFICATION_ADVERTISE = 10;
    /**
     * The DFU codes run 1 to 11 without gaps, and none is 0, so an int left at its default matches
     * no notification.
     */
    public static final int DFUNOTIFICATION_FIN_INSTALLATION = 11;
}

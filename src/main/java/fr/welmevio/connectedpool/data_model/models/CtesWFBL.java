package fr.welmevio.connectedpool.data_model.models;

/**
 * Shared constants for server and device addresses, URL service IDs, name lengths, failure and
 * result codes, bundle keys and request codes.
 */
public class CtesWFBL {
    /**
     * Serveur site Connected&nbsp;Pool
     */
    public final static String URL_SERVEUR = "service.example";

    /**
     * Définition de l'adresse pour la connexion au boitier du produit
     */
    public static final String ADDRESSE_INSTALLATION = "192.168.240.1";

    /**
     * ID du service URL. Permet d'obtenir l'URL pour une tache.
     */

    public static final int URL_INFORMATION = 2;


    public static final int URL_INVENTORY = 30;


    public static final int URL_PROGRAMS = 40;
    public static final int URL_CONFIG = 41;
    public static final int URL_STATUS = 42;
    public static final int URL_MANUAL = 43;
    public static final int URL_VALUES = 44;


    public static final int TAILLE_NOMPRODUITV6 = 31;
    public static final int TAILLE_SZNOMBL = 15;
    public static final int INPUT_NAME_MAX_LENGTH = 32;
    public static final int INPUT_FUNCTION_MAX_LENGTH = 20;

    /**
     * Mode de connexion</BR><BR/>
     * <b>MODE_AP </b> WifiAP
     */
    public final static int MODE_AP = 0;


    public static final int IECHEC_INDEFINI = 10;
    public static final int IECHEC_PBACTION = 13;
    public static final int IECHEC_PBPRODUIT = 14;
    public static final int IECHEC_CODAGE_HTTP = 19;
    public static final int MB_MAX_WFXIP = 8;
    public static final int MB_MAX_LRXIP = 25;
    public static final int MB_DETECTE_IRRIGATION = 1;

    /**
     * Rlt execution de certaine action remontées au message Actions
     */
    public static final int IRLT_SUCCES = 1;

    public static final int IRLT_SUCCES_IN_DFU = 3;
    public static final int IRLT_SUCCES_IN_I = 4;
    public static final int IRLT_SUCCES_IN_N = 5;


    /**
     * Formate utilisé par les date
     */
    public static final String SZ_FORMAT_DATEHEURE_V2 = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
    /**
     * This format has no zone field, so it is parsed in the phone's default time zone.
     */
    public static final String SZ_FORMAT_DATEHEURE = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Les données d'entrées de la fonction onReponseService...
     */
    //Service sera chargé de la tache à effectuer
    public static final String INBUNDLE_NOTIFICATION_FONCTION = "fonction";
    //Adresse  de notre appareil Ex: 192.168.1.147
    public static final String INBUNDLE_NOTIFICATION_MSN = "msn";
    //Lorsque que la tache le stipulera ce parametre contiendra des infos complémentaire
    public static final String INBUNDLE_NOTIFICATION_PARAMETRE = "parametre";
    //Url  de l'interlocuteur
    public static final String INBUNDLE_NOTIFICATION_URL_ACTION = "urlaction";

    public static final String INBUNDLE_NOTIFICATION_DEVICE = "bledevice";

    public static final String INBUNDLE_NOTIFICATION_CODE_RESULTAT = "resultat";

    /**
     * Autres defines
     */
    public static final int NOTIFICATION_END_DNSSD = 10;

    public static final int NOTIFICATION_SERVICE_DNSSD = 9;

    public static final int NOTIFICATION_END_WORKURL = 12;

    /**
     * MAC address prefixes for the Wi-Fi and BLE interfaces; the two differ only in their first
     * byte.
     */
    public static final  String OUI_WELMEVIO_WIFI = "58:B9:61";
    public static final String OUI_WELMEVIO_BLE = "C8:B9:61";

    /**
     * 1440 is 24 × 60, one full day in minutes. -1 marks a window that is not used.
     */
    public static final int POOL_WINDOW_TIME_MAXONEDAY = 1440;
    public static final int POOL_WINDOW_TIME_UNUSED = -1;

    public static final int ACTION_BLE_DFUSCAN = 51;
    public static final int NOTIFIE_FIN_SSACTION = 53;


    public static final int IRRI_MAX_STATIONS_IS = 12;


    /**
     * Permission request codes returned with the permission result; they must differ so the two
     * requests can be told apart.
     */
    public static final int MY_PERMISSIONS_REQUEST = 123;
    public static final int DFU_PERMISSIONS_REQUEST = 124;

    public final static int MTYPE_LRBSTCOMPACT_EU = 6;
    public final  static  int MTYPE_LRMAS_EU = 148;
    public static final int MTYPE_LRMPC_EU = 151;

    /** Max number of schedules */
    public static final int MAX_PGMES = 3;

    /** Max number of outputs */
    public static final int MAX_OUTPUTS = 3;

    /** Max number of sensors */
    public static final int MAX_SENSORS = 5;

    /** Max value of battery level */
    public static final int MAX_BATTERIE_LEVEL = 5;

    /** Max value of RSSI level */
    public static final int MAX_RSSI_LEVEL = 4;
}

package fr.welmevio.connectedpool.data_model.models;

/**
 * Un produit decrit des elements de bases (TAG manufacturer data) et des elements connectes (TAG informations)
 */
public class UnWFForAdd
{
    // *** manufacturer data *** //

    /** serial number du systeme **/
    public String mMSN = "";

    /** Type du systeme **/
    public int    mMType = 0;

    /** Nombre de voies du systeme **/
    public int    mNbVoies = 0;

    /** Version logiciel**/
    public String mVSoft = "";

    /** Version materiel**/
    public String mIHard = "";

    // *** informations *** //

    /** Nom du systeme**/
    public String mNom = "";

    /** Adresse IP **/
    public String mAdIP = "";

    /** Matricule parent boitier **/
    public String mMID = "";

    /** Nom du wifi paire **/
    public String mSSID_Str = "";

    /** Adresse mac du wifi paire **/
    public String mMacAddr = "";

    /** Numéro de port**/
    public int mPort = 80;

    // *** fonctions (dependantes du MType) *** //

    /** Contient un scheduler d'irrigation **/
    public boolean mbIrrigation = false;

    /** Contient des sorties relais **/
    public boolean mbRelais = false;

    /** Contient un scan de 4-20ma compatible OTAFU **/
    public boolean mbOtafu = false;

    /** Contient un wizard installation **/
    public boolean mbInstallation = false;

    /** constructeur**/
    public UnWFForAdd()
    {

    }
}

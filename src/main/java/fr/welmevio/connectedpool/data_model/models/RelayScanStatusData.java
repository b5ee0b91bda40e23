package fr.welmevio.connectedpool.data_model.models;

/** Stocke les données d'état du reseau manuelles. */
public class RelayScanStatusData
{
    /** Detection en cours. */
    private boolean mDetection_EnCours;

    /** Categorie detectee. */
    private int mDetection_Categorie;

    /** Type du produit detecté */
    private String mDetected_Type;

    /** MSN du produit detecté */
    private String mDetected_MSN;

    /** Nom du produit detecté */
    private String mDetected_Nom;

    public RelayScanStatusData()
    {
        // Strings start as "" so estProduitDetecte can call equals without a null check.
        doReset();
    }

    public boolean getDetectionEnCours()
    {
        return mDetection_EnCours;
    }

    public void setDetectionEnCours(boolean mDetection_EnCours)
    {
        this.mDetection_EnCours = mDetection_EnCours;
    }

    public int getCategorieDetectee() {
        return mDetection_Categorie;
    }

    public void setCategorieDetectee(int mDetection_Categorie) {
        this.mDetection_Categorie = mDetection_Categorie;
    }

    public String getDetectedType() {
        return mDetected_Type;
    }

    public void setDetectedType(String mDetected_Type) {
        this.mDetected_Type = mDetected_Type;
    }

    public String getDetectedMSN()
    {
        return mDetected_MSN;
    }

    public void setDetectedMSN(String mDetected_MSN)
    {
        this.mDetected_MSN = mDetected_MSN;
    }

    public String getDetectedNom()
    {
        return mDetected_Nom;
    }

    public void setDetectedNom(String mDetected_Nom)
    {
        this.mDetected_Nom = mDetected_Nom;
    }

    /** Réinitialise */
    public void doReset()
    {
        mDetection_EnCours = false;
        // The category resets to 1, not 0.
        mDetection_Categorie = 1;
        mDetected_Type = "";
        mDetected_MSN  = "";
        mDetected_Nom  = "";

    }

    /** Mappe les champs de la classe appeelante vers une classe **/
    public void copyFieldsTo(RelayScanStatusData pDestination)
    {
        // Strings are immutable, so sharing the references between the two instances is enough.
        pDestination.mDetection_EnCours = mDetection_EnCours;
        pDestination.mDetection_Categorie = mDetection_Categorie;
        pDestination.mDetected_Type = mDetected_Type;
        pDestination.mDetected_MSN = mDetected_MSN;
        pDestination.mDetected_Nom = mDetected_Nom;
    }

    /** Retourne true si le type, le nom ou le serial number du produit n'est pas vide **/
    public boolean estProduitDetecte()
    {
        // A single non-empty field among type, name or MSN counts as a detection.
        return !mDetected_Type.equals("")||!mDetected_Nom.equals("")||!mDetected_MSN.equals("");
    }
}

/*
 * Reads and writes the pool's output programs through the "programs" endpoint. getProgramsRequests
 * splits program ids into batches, and each instance keeps its batch in mIds. post serialises
 * those programs from a Product. The reply parser copies each returned program into the product's
 * programming at the slot given by its "index". A program holds time windows (start, end, day
 * cycle) and characteristics whose fields differ for pump programs.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pool programs.
 */
public class URLPrograms extends BaseGestionURL {

    /**
     * Slots of poolProgramming.mPrograms that this request covers.
     */
    private int[] mIds;

    public URLPrograms(Product product, int[] ids) {
        super(product);

        mTAG = URLPrograms.class.getSimpleName();
        mCodeURL = CtesWFBL.URL_PROGRAMS;

        this.mIds = ids;

        endpoint = "programs";
    }

    @Override
    protected boolean post(Object tblTrame) {
        boolean postOK = true;

        try {
            // Any other argument type throws, and post returns false.
            Product product = (Product)tblTrame;

            JSONArray programs = new JSONArray();
            JSONObject jo      = new JSONObject();

            JSONArray ja = new JSONArray();

            PoolProgramming pp = product.poolProgramming;

            // With no programming, an empty "programs" array is posted and true is returned.
            if (pp != null) {
                for (int prgIdx = 0; prgIdx < mIds.length && postOK; prgIdx ++) {
                    // The index written is the position in the batch, not the slot id in mIds;
                    // with the single batch {0,1,2} the two are equal.
                    JSONObject program = writePoolProgram(prgIdx, product.poolProgramming.mPrograms[mIds[prgIdx]]);

                    if (program != null) {
                        programs.put(program);

                        ja.put(mIds[prgIdx]);
                    } else {
                        postOK = false;
                    }
                }
            }

            if (postOK) {
                jo.put("programs", programs);

                // The body is set only on success, so a failed post keeps the previous body.
                mPostRequest = jo.toString();
            }
        } catch (Exception e) {
            postOK = false;
        }

        return postOK;
    }

    // idx : n° programme/sortie
    private JSONObject writePoolProgram(int idx, PoolProgramming.PoolProgram pp) {
        // Windows are written as three parallel arrays in the same order, so entry n of each array
        // describes window n.
        JSONObject jsonProgram = new JSONObject();

        try {
            jsonProgram.put("index", idx);

            jsonProgram.put("name", pp.mName);

            JSONArray jsonStartTimes = new JSONArray();

            JSONArray jsonEndTimes = new JSONArray();

            JSONArray jsonStartCycles = new JSONArray();

            for (int windowIdx = 0; windowIdx < pp.mWindows.length; windowIdx ++) {
                PoolProgramming.PoolProgram.PoolWindow pw = pp.mWindows[windowIdx];

                jsonStartTimes.put(pw.mFrom);

                jsonEndTimes.put(pw.mTo);

                jsonStartCycles.put(pw.mDays);

            }

            jsonProgram.put("startTimes", jsonStartTimes);
            jsonProgram.put("endTimes", jsonEndTimes);
            jsonProgram.put("startTimesCycles", jsonStartCycles);

            JSONObject jo = new JSONObject();

            if (pp.isPump) {
                // Pump programs are type 4 and carry the temperature mode and duration offset;
                // other programs are type 2. Both send manualDuration 0.
                jo.put("programType", 4);

                jo.put("automaticWithTemperature", pp.usesTemperature);

                jo.put("automaticWithTemperatureDurationOffset", pp.filteringDuration);

                jo.put("manualDuration", 0);

            } else {
                jo.put("programType", 2);

                jo.put("manualDuration", 0);
            }

            jsonProgram.put("programCharacteristics", jo);
        } catch (Exception e) {
            // Any exception gives null, which makes post stop and return false.
            jsonProgram = null;
        }

        return jsonProgram;
    }

    /**
     * Returns whether "index" was present. An index outside 0..2 still returns true but changes
     * nothing, and an exception returns false.
     */
    private boolean readPoolProgram(JSONObject joPrg, PoolProgramming.PoolProgram[] pps) {
        boolean resP = false;

        String[] sTbl = new String[1];

        try {
            boolean param = Utils.getJSONValue(joPrg, "index", sTbl);

            if (param == true) {
                int prgIdx = Integer.parseInt(sTbl[0]);

                if ((prgIdx >= 0) & (prgIdx < 3)) {
                    PoolProgramming.PoolProgram pp = new PoolProgramming.PoolProgram(prgIdx);

                    // nom
                    if (Utils.getJSONValue(joPrg, "name", sTbl)) {
                        pp.mName = sTbl[0];
                    }

                    // tableaux de jours/heures : -1 en l'absence de plage
                    JSONArray jaStartTimes = joPrg.optJSONArray("startTimes");
                    JSONArray jaEndTimes = joPrg.optJSONArray("endTimes");
                    JSONArray jaStartCycles = joPrg.optJSONArray("startTimesCycles");

                    if ((jaStartTimes != null) && (jaEndTimes != null) && (jaStartCycles != null)) {
                        for (int windowIdx = 0; windowIdx < pp.mWindows.length; windowIdx ++) {
                            PoolProgramming.PoolProgram.PoolWindow pw = pp.mWindows[windowIdx];

                            // Missing entries default to -1. All three arrays must be present;
                            // otherwise the windows keep the values set by the constructor.
                            pw.mFrom = jaStartTimes.optInt(windowIdx, -1);

                            pw.mTo = jaEndTimes.optInt(windowIdx, -1);

                            pw.mDays = jaStartCycles.optInt(windowIdx, -1);
                        }
                    }


                    pp.sortWindows();


                    // gestion des valeurs spéciales d'une pompe (durée automatique, ect.
                    JSONObject jo = joPrg.optJSONObject("programCharacteristics");
                    // Pump programs also read the temperature mode and offset; other programs keep
                    // only manualDuration.
                    if (jo != null ) {
                        if (pp.isPump) {
                        pp.usesTemperature = jo.optBoolean("automaticWithTemperature", false);

                        pp.filteringDuration = jo.optInt("automaticWithTemperatureDurationOffset", 0);

                        pp.manualDuration = jo.optInt("manualDuration", 0);

                    }
                    else {
                        pp.manualDuration = jo.optInt("manualDuration", 0);
                    }}


                    // Fields are parsed into a fresh program and copied at the end, so an
                    // exception leaves the target slot unchanged.
                    pp.copyFieldsTo(pps[prgIdx]);
                }
            }

            resP = param;
        } catch (Exception localException) {
        }
        return(resP);
    }

    private int litReponse(String str) {
        int codeRep = 19;

        try {
            JSONObject json = new JSONObject(str);

            boolean resP = true;

            String[] sTbl = new String[1];

            if (!Utils.getJSONValue(json, "error", sTbl)) {
                if (mProduct.poolProgramming != null) {
                    JSONArray ja = json.getJSONArray("programs");
                    if (ja != null) {
                        // Stops at the end of the reply, at the capacity of mPrograms, or at the
                        // first program without an index.
                        for (int idx = 0; (idx < ja.length()) && (idx < mProduct.poolProgramming.mPrograms.length) && (resP == true); idx ++) {
                            JSONObject joPrg = (JSONObject) ja.get(idx);

                            resP = readPoolProgram(joPrg, mProduct.poolProgramming.mPrograms);
                        }
                    }
                }

                // 200 requires the last program read to succeed; otherwise 19 remains.
                if (resP == true) {
                    codeRep = 200;
                }
            } else {
                codeRep = Integer.parseInt(sTbl[0]);
            }
        } catch (Exception localException) {
        }
        return codeRep;
    }

    @Override
    protected int litReponseGET(String str) {
        return litReponse(str);
    }

    @Override
    protected int litReponsePOST(String str) {
        return litReponse(str);
    }

    private static int getMaxProgramNumberByRequest() {
        return(3);
    }

    public static ArrayList<URLPrograms> getProgramsRequests(Product product) {
        // With 3 programs per request, 3/3 gives one request and a remainder of 0, so the ids are
        // {0,1,2}; with 2 per request, two requests would cover {0,1} and {2}.
        int nbRequestProgr=3/getMaxProgramNumberByRequest();
        if ((3%getMaxProgramNumberByRequest())!=0)
            nbRequestProgr+=1;

        ArrayList<URLPrograms> urlPrograms=new ArrayList<URLPrograms>();

        for (int i=0; i<nbRequestProgr; i++) {
            int[] tblIds;
            if ((i+1)*getMaxProgramNumberByRequest()<=3) {
                tblIds=new int[getMaxProgramNumberByRequest()];
            } else {
                // Only the last batch can be partial, and it gets the remainder.
                tblIds=new int[(3%getMaxProgramNumberByRequest())];
            }
            for (int j=0; j<tblIds.length; j++) {
                tblIds[j]=(i*getMaxProgramNumberByRequest())+j;
            }
            urlPrograms.add(new URLPrograms(product, tblIds));
        }


        return urlPrograms;
    }

    @Override
    protected boolean get() {return(true);}



}

/*
 * Lists the units an ingredient amount can be measured in and, for each unit, the Android resource
 * ids of its singular title and its plurals title. Each constant overrides both abstract getters
 * in its own body, so a new constant must supply both ids. The SerializedName on each constant is
 * the string Gson reads and writes for it in JSON, so the Java name and the wire value differ; for
 * example, CUP travels as st.
 */
package bz.kakaduapps.recipesmanager.core.entity;

import bz.kakaduapps.recipesmanager.R;

import com.google.gson.annotations.SerializedName;

public enum TypeIngredient
{
    /**
     * Gson matches these strings exactly, and a JSON value that matches no constant's name is read
     * as null rather than raising an error.
     */
    @SerializedName("pc")
    PIECE
            {
                @Override
                public int getTitleRes() {
                    return R.string.units_title_pc;
                }

                @Override
                public int getTitlePluralsRes() {
                    return R.plurals.unit_title_plurals_pc;
                }
            },
    @SerializedName("st")
    CUP
            {
                @Override
                public int getTitleRes() {
                    return R.string.units_title_cup;
                }

                @Override
                public int getTitlePluralsRes() {
                    return R.plurals.unit_title_plurals_cup;
                }
            },
    @SerializedName("ts")
    TSP
            {
                @Override
                public int getTitleRes() {
                    return R.string.units_title_tsp;
                }

                @Override
                public int getTitlePluralsRes() {
                    return R.plurals.unit_title_plurals_tsp;
                }
            },
    @SerializedName("tb")
    TBSP
            {
                @Override
                public int getTitleRes() {
                    return R.string.units_title_tbsp;
                }

                @Override
                public int getTitlePluralsRes() {
                    return R.plurals.unit_title_plurals_tbsp;
                }
            },
    @SerializedName("l")
    L
            {
                @Override
                public int getTitleRes() {
                    return R.string.units_title_l;
                }

                @Override
                public int getTitlePluralsRes() {
                    return R.plurals.unit_title_plurals_l;
                }
            },
    @SerializedName("kg")
    KiloG
            {
                @Override
                public int getTitleRes() {
                    return R.string.units_title_kg;
                }

                @Override
                public int getTitlePluralsRes() {
                    return R.plurals.unit_title_plurals_kg;
                }
            },
    @SerializedName("g")
    G
            {
                @Override
                public int getTitleRes() {
                    return R.string.units_title_g;
                }

                @Override
                public int getTitlePluralsRes() {
                    return R.plurals.unit_title_plurals_g;
                }
            },
    @SerializedName("mg")
    MilliG
            {
                @Override
                public int getTitleRes() {
                    return R.string.units_title_mg;
                }

                @Override
                public int getTitlePluralsRes() {
                    return R.plurals.unit_title_plurals_mg;
                }
            },
    @SerializedName("ml")
    MilliL
            {
                @Override
                public int getTitleRes() {
                    return R.string.units_title_ml;
                }

                @Override
                public int getTitlePluralsRes() {
                    return R.plurals.unit_title_plurals_ml;
                }
            },
    /**
     * Has no SerializedName, so Gson uses the constant name TASTE itself as its JSON value.
     */
    TASTE
            {
                @Override
                public int getTitleRes() {
                    return R.string.units_title_taste;
                }

                @Override
                public int getTitlePluralsRes() {
                    return R.plurals.unit_title_plurals_taste;
                }
            };

    /**
     * Returns a string resource id for the unit's name, resolved against the app's R class.
     */
    public abstract int getTitleRes();

    /**
     * Returns a plurals resource id, from which Android picks the word form that suits a given
     * quantity.
     */
    public abstract int getTitlePluralsRes();
}

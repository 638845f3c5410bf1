/*
 * Sets up the add-ingredient screen with two number pickers, one for an amount and one for a unit.
 * The unit picker shows each unit's title string instead of its numeric index.
 */
package bz.kakaduapps.recipesmanager.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.entity.TypeIngredient;

import net.simonvt.numberpicker.NumberPicker;

public class IngredientAddActivity extends ActionBarActivity {

    private NumberPicker valuePicker;
    private NumberPicker typePicker;
    private float[] values;
    /**
     * The order of this array fixes which picker value means which unit, because the formatter
     * uses the picker value as an index into it.
     */
    private TypeIngredient[] typeIngredients = {TypeIngredient.PIECE, TypeIngredient.TSP, TypeIngredient.TBSP,
    TypeIngredient.KiloG, TypeIngredient.G,TypeIngredient.MilliG, TypeIngredient.MilliL,TypeIngredient.L
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ingredient);

        valuePicker = (NumberPicker) findViewById(R.id.view_number_count_ingredient);
        typePicker = (NumberPicker) findViewById(R.id.view_number_type_ingredient);
        // The maximum is the length minus one. With eight units this gives values 0 to 7, one for
        // each slot of the array.
        typePicker.setMaxValue(typeIngredients.length-1);
        // Text editing is turned off, so the unit can only be chosen by scrolling.
        typePicker.setEnabledEdition(false);

        typePicker.setWrapSelectorWheel(true);
        typePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return getString(typeIngredients[value].getTitleRes());
    }
});
    }
}

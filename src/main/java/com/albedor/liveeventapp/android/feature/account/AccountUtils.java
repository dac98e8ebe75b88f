package com.albedor.liveeventapp.android.feature.account;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;
import android.widget.ArrayAdapter;

/**
 * Utils class to support on Account activities.
 */
public final class AccountUtils {

	// position -> (response value, string resource name)
	private static SparseArray<Pair<String,String>> genderValues;
    
    /**
     * Construct the adapter which can deliver the spinner
     * 
     * @param activityContext the activity context
     * @return the adapter with the localized gender values
     */
    public static ArrayAdapter<CharSequence> getGenderSpinnerAdapter(Context activityContext){
        
    	String[] forms = resolveGenderValues(activityContext);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activityContext, android.R.layout.simple_spinner_item, forms);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        return adapter;
    }
    
    private static String[] resolveGenderValues(Context context){
    	SparseArray<Pair<String,String>> valueMap = getGenderValues();
    	String[] resultValues = new String[valueMap.size()];
    	
    	for(int i = 0; i < valueMap.size(); i++){
    		// Looks up entries by key 0..size-1, so the map keys must stay contiguous starting at
    		// 0 to match spinner positions.
    		resultValues[i] = resolveStringValue(context, valueMap.get(i).second);
    	}
    	
    	return resultValues;
    }
    
    private static String resolveStringValue(Context context, String stringId){
    	// Resolves the resource by name at runtime; a missing name gives id 0, and getString then
    	// throws.
    	int resId = context.getResources().getIdentifier( stringId, "string",context.getPackageName());
    	return context.getResources().getString(resId);
    }
    
	private static SparseArray<Pair<String,String>> getGenderValues() {
		// Built lazily once and then shared; no synchronization, so first use from several threads
		// may build it more than once.
		if(genderValues == null){
	    	genderValues = new SparseArray<Pair<String,String>>(3); 
			genderValues.append(0, new Pair<String, String>("ns", "gender_not_set")); 
			genderValues.append(1, new Pair<String, String>("m", "gender_male")); 
			genderValues.append(2, new Pair<String, String>("f", "gender_female"));
		}

		return genderValues;
	}
    
    /**
     * Helper method to get the gender selected in the spinner.
     * 
     * @param position
     *            position of the item selected
     * @return the value
     */
    public static String getSelectedGenderResponseValue(int position) {
    	SparseArray<Pair<String,String>> valueMap = getGenderValues();	
    	// A position with no entry gives null here and throws.
    	return valueMap.get(position).first;
    }
    
    /**
     * Helper method to get the spinner position of a gender.
     * 
     * @param resValue
     *            value in the response
     * @return the position
     */
    public static int getSelectedGenderPosition(String resValue) {
    	// Unknown or null values fall back to position 0, the not-set entry.
    	int selectedPosition = 0;
    	
    	SparseArray<Pair<String,String>> valueMap = getGenderValues();
		for(int i = 0; i < valueMap.size(); i++){
			if(valueMap.get(i).first.equals(resValue)){
				selectedPosition = i;
				break;
			}
    	}
    	
    	return selectedPosition;
    }

	/**
	 * Maps a given localized gender text to the response value used for the spinner
	 * (ns, m or f). Falls back to ns if nothing matches.
	 * 
	 * @param activityContext activity context
	 *            
	 * @param gender
	 *            the lower case gender text
	 * @return mapped value
	 */
	public static String retrieveMappedGenderValue(Context activityContext, String gender) {
    	String selectedGender = "ns";
    	
    	SparseArray<Pair<String,String>> valueMap = getGenderValues();
    	// Sized for exactly three entries; adding a gender to the map requires growing this array.
    	String[] genderValues = new String[3];
    	for(int i = 0; i < valueMap.size(); i++){
    		genderValues[i] = getValueFromStringRes(activityContext, valueMap.get(i).second);
    	}
    	
		for(int i = 0; i < valueMap.size(); i++){
			// Only the localized text is lowercased, so the gender argument must already be lower
			// case to match.
			if(genderValues[i].toLowerCase().equals(gender)){
				selectedGender = valueMap.get(i).first;
				break;
			}
    	}
		
		return selectedGender;
	}

	private static String getValueFromStringRes(Context context, String valueStr){
		return context.getString(context.getResources().getIdentifier(valueStr, "string", context.getPackageName()));
	}
}

/*
 * Shows one page of a four-page introduction, choosing its layout from the page index passed to
 * newInstance. The last page's continue button saves that the intro was seen and replaces the
 * hosting activity with MainActivity.
 */
package mediadownloader.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class IntroFragment extends android.support.v4.app.Fragment {

    public static IntroFragment newInstance(int page){
        Bundle b = new Bundle();
        b.putInt("page", page);
        IntroFragment fragment = new IntroFragment();
        // hands the bundle to the fragment as its arguments
        fragment.setArguments(b);
        return fragment;
    }

    // builds the view of the intro page
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The stored index is zero-based: 0 gives page 1 and frag1, 3 gives page 4 and frag4, and
        // any other value also falls back to frag1.
        int page = getArguments().getInt("page") + 1;
        int layout = R.layout.frag1;
        if (page == 2)
            layout = R.layout.frag2;
        else if (page == 3)
            layout = R.layout.frag3;
        else if (page == 4)
            layout = R.layout.frag4;
        View frag = inflater.inflate(layout, container, false);
        if (page == 4){
            LinearLayout continueButton = frag.findViewById(R.id.button_continue);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishIntro();
                }
            });
        }
        return  frag;
    }

    // getActivity() is the hosting activity
    private void finishIntro(){
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
        // commit() writes synchronously, so the flag is saved before the activity is finished.
        edit.putBoolean("intro_viewed", true).commit();
        getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        // Finishing removes the intro activity from the back stack, so Back from MainActivity does
        // not return to it.
        getActivity().finish();
    }
}

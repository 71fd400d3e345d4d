/*
 * A legal screen built on StaticContentActivity: it sets the title, the content name "legal" and
 * the legal URL, which gets "en/" unless the language is Spanish.
 */
package com.priralin.activity;

import com.priralin.R;

public class LegalActivity extends StaticContentActivity {

    @Override
    protected int getTitleRes() {
        return R.string.activity_tac_title;
    }

    @Override
    protected String buildUrl() {
        return String.format(
                getString(R.string.activity_static_legal_url), (languageIsSpanish() ? "" : "en/")
        );
    }

    @Override
    protected String getStaticContentName() {
        return "legal";
    }

}

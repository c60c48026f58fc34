/*
 * Opens Cordova's web view at launchUrl, which super.onCreate fills from the config, so that call
 * must come first.
 */
package br.com.sollario;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * Tela principal do app: carrega a pagina definida em res/xml/config.xml.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}

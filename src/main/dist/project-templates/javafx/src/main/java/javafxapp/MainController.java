/*
 * FXML controller whose click handler bumps a counter and writes it into the injected label.
 */
package com.example.javafxapp;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class MainController {
    @FXML
    private Label label;

    private int clicks;

    @FXML
    private void onClick() {
        label.setText("Clicked " + ++clicks + " times");
    }
}

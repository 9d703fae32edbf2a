/*
 * JavaFX entry point: main hands off to launch, which calls start on the FX thread, and start
 * loads main.fxml from beside this class into a 400×300 scene and shows it.
 */
package com.example.javafxapp;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class App extends Application {
    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(App.class.getResource("main.fxml"));
        stage.setScene(new Scene(loader.load(), 400, 300));
        stage.setTitle("Hello JavaFX");
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}

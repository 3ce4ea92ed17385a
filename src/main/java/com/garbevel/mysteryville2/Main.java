package com.garbevel.mysteryville2;

import com.ideaworks3d.marmalade.LoaderActivity;

/**
 * Application entry activity; all behaviour is inherited from LoaderActivity.
 */
public class Main extends LoaderActivity {
}

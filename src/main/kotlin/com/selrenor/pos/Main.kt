/*
 * Starts logging, then hands control to the JavaFX launcher with App.
 */
package com.selrenor.pos

import com.selrenor.pos.diag.Log

import javafx.application.Application

fun main(args: Array<String>) = Log.init().also { Application.launch(App::class.java, *args) }

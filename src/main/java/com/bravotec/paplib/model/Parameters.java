package com.bravotec.paplib.model;

/**
 * The parameters a picture is rendered with. Each app makes its own (App.newDefaultParameters),
 * and selectors may change them (modifyParameters).
 */
public class Parameters {
}

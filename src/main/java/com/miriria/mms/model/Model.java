package com.miriria.mms.model;

/**
 * Base of the slideshow models.
 */
public class Model {
}

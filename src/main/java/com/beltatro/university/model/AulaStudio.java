package com.beltatro.university.model;

/**
 * A study room. FragmentEasyLesson only declares a field of this type.
 */
public class AulaStudio {
}

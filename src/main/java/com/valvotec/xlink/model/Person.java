package com.valvotec.xlink.model;

/** A person of the records; UpdateRecordActivity holds a field of it and nothing reads it yet. */
public class Person
{
}

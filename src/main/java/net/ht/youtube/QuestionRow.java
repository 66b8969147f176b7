/*
 * Holds one question record: fifteen string slots and its owning UserQuestion.
 */
package net.ht.youtube;

@SuppressWarnings("unused")
class QuestionRow
{
	String[] fields;
	final UserQuestion owner;
	
	QuestionRow(UserQuestion o) 
	{
		owner = o;		
		fields = new String[15];
	}
}

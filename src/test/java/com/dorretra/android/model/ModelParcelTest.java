/*
 * Round-trips an EventPoll holding one nested Comment and one EventQuestion. It goes through a
 * Bundle flattened to a raw Parcel and read back, which is the path an Intent extra takes between
 * activities. The test then checks strings, ints, an empty string and a field that was never set.
 */
package com.dorretra.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A whole EventPoll, with its questions and comments, travels in an Intent. */
@RunWith(RobolectricTestRunner.class)
public class ModelParcelTest {

	@Test
	public void pollWithQuestionsAndCommentsSurvivesParcel() {
		EventPoll poll = new EventPoll();
		poll.id = "7";
		poll.title = "Dinner";
		poll.canEdit = "1";
		poll.comments = new ArrayList<Comment>();
		Comment c = new Comment();
		c.id = "3";
		c.user = "Ann";
		c.photo = "";
		c.time = "2016-03-05 21:30:00";
		c.like = 2;
		c.reportFlag = 1;
		poll.comments.add(c);
		poll.questions = new ArrayList<EventQuestion>();
		EventQuestion q = new EventQuestion();
		q.id = "9";
		q.question = "Where?";
		q.option1 = "Here";
		q.option2 = "";
		q.selected = "1";
		poll.questions.add(q);

		Bundle extras = new Bundle();
		extras.putParcelable("event", poll);
		// Writing the whole Bundle forces real flattening of the nested lists. The data position
		// must be reset to 0 before reading, or the read starts at the end.
		Parcel p = Parcel.obtain();
		extras.writeToParcel(p, 0);
		p.setDataPosition(0);
		Bundle read = p.readBundle(EventPoll.class.getClassLoader());
		p.recycle();
		// The Bundle unpacks its contents lazily, so the class loader is set before getParcelable;
		// this lets the model classes be found when they are rebuilt.
		read.setClassLoader(EventPoll.class.getClassLoader());
		EventPoll back = read.getParcelable("event");

		assertEquals("Dinner", back.title);
		assertEquals("1", back.canEdit);
		Comment c2 = back.comments.get(0);
		assertEquals("Ann", c2.user);
		assertEquals(2, c2.like);
		assertEquals(1, c2.reportFlag);
		EventQuestion q2 = back.questions.get(0);
		assertEquals("Where?", q2.question);
		assertEquals("", q2.option2);
		// option3 was never assigned, so it must come back as null and not as an empty string,
		// while option2's empty string must stay empty.
		assertNull(q2.option3);
		assertEquals("1", q2.selected);
	}
}


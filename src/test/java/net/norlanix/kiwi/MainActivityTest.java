package net.norlanix.kiwi;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

  @After
  public void tearDown() {
    controller.pause().stop().destroy();
  }

  private ViewGroup screen() {
    ViewGroup content = controller.get().findViewById(android.R.id.content);
    return (ViewGroup) content.getChildAt(0);
  }

  private List<String> texts(View v) {
    List<String> out = new ArrayList<>();
    if (v instanceof ListView) {
      ListView list = (ListView) v;
      for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getItem(i).toString());
    } else if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
    } else if (v instanceof android.widget.TextView) {
      out.add(((android.widget.TextView) v).getText().toString());
    }
    return out;
  }

  @Test
  public void launchShowsMainMenu() {
    controller.setup();
    assertEquals(List.of("Ham Listen for KiwiSDR", "",
        "+100", "+10", "+1", "+0.1", "-100", "-10", "-1", "-0.1",
        "Freq: 5000.000 kHz", "Mode: AM", "Server: ", "Geek Menu"), texts(screen()));
  }
}

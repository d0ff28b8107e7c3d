/*
 * Builds a fixed catalog list for one of five categories entirely in memory, with no network
 * request, and shows it through a CatalogAdapter. onPage copies the category number from the
 * fragment arguments into type, and the loader's background method reads that field later, so
 * onPage must run before a load starts. Only the first page, at offset 0, gets entries; any later
 * offset yields an empty list. Each entry is a CatalogModel given a title plus either an ownerId
 * or a hash, and no entry here sets both.
 */
package vlad.app.files.Fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONException;

import vlad.app.files.API.VKException;
import vlad.app.files.API.VKLoader;
import vlad.app.files.Adapters.CatalogAdapter;
import vlad.app.files.Models.CatalogModel;

public class MzkList extends AppPage {

    /**
     * Category selector, expected to be 0 to 4. It starts at 0 and onPage overwrites it from the
     * "type" argument. Any other value gives an empty list, because the switch below has no
     * default case.
     */
    private int type = 0;

    @Override
    protected VKLoader getLoader(final boolean isRefreshing, final int offset) {
        // A new loader is built for each request. offset is captured when it is created, but type
        // is the field as it stands when background actually runs.
        return new VKLoader(this) {
            @Override
            protected Object background() throws VKException, JSONException {
                // A fresh list on every load, so a refresh never duplicates entries from an
                // earlier one.
                ArrayList items = new ArrayList();

                // Entries exist only for the first page. A load at any nonzero offset returns the
                // empty list and adds no rows. For example, a request at offset 10, after the ten
                // type 0 entries, contributes nothing.
                if (offset == 0) {
                    switch (type) {
                        // Top level of the catalog, with ten entries. The first three carry
                        // negative ownerIds and no hash, the next four carry the small ownerIds 1
                        // to 4, and the last three carry only a hash.
                        case 0:
                            // Fields are assigned directly after construction. Whatever this code
                            // does not set keeps the default that CatalogModel gives it.
                            CatalogModel catalogModel = new CatalogModel();
                            catalogModel.title = "Новая Музыка";
                            catalogModel.ownerId = -40868077;
                            items.add(catalogModel);

                            CatalogModel catalogModel1 = new CatalogModel();
                            catalogModel1.title = "Музыка на Ночь";
                            catalogModel1.ownerId = -33803304;
                            items.add(catalogModel1);

                            CatalogModel catalogModel2 = new CatalogModel();
                            catalogModel2.title = "Музыка на Утро";
                            catalogModel2.ownerId = -33935812;
                            items.add(catalogModel2);

                            CatalogModel catalogModel3 = new CatalogModel();
                            catalogModel3.title = "Жанры";
                            // The values 1 to 4 on this and the next three entries are the same
                            // numbers that select cases 1 to 4 of this switch. Changing one side
                            // without the other breaks that correspondence.
                            catalogModel3.ownerId = 1;
                            items.add(catalogModel3);

                            CatalogModel catalogModel4 = new CatalogModel();
                            catalogModel4.title = "Настроения";
                            catalogModel4.ownerId = 2;
                            items.add(catalogModel4);

                            CatalogModel catalogModel5 = new CatalogModel();
                            catalogModel5.title = "Любовь и чувства";
                            catalogModel5.ownerId = 3;
                            items.add(catalogModel5);

                            CatalogModel catalogModel6 = new CatalogModel();
                            catalogModel6.title = "Действия";
                            catalogModel6.ownerId = 4;
                            items.add(catalogModel6);

                            CatalogModel catalogModel7 = new CatalogModel();
                            catalogModel7.title = "Спорт";
                            // From here on, entries set only hash, so ownerId stays at
                            // CatalogModel's default.
                            catalogModel7.hash = "sport";
                            items.add(catalogModel7);

                            CatalogModel catalogModel8 = new CatalogModel();
                            catalogModel8.title = "Мотивация";
                            catalogModel8.hash = "motivation";
                            items.add(catalogModel8);

                            CatalogModel catalogModel9 = new CatalogModel();
                            catalogModel9.title = "Цвета";
                            // Hash strings are kept exactly as written. Java string comparison is
                            // case-sensitive, so "Colours" and "colours" would be different
                            // values, and the same holds for "Love" and "hipHop" below.
                            catalogModel9.hash = "Colours";
                            items.add(catalogModel9);
                            // Each case ends with break. Without it, execution would fall through
                            // and append the next case's entries to the same list.
                            break;
                        // Six entries, each identified only by a hash string. They are added in
                        // the order shown, which is their order in the returned list.
                        case 1:
                            CatalogModel catalogModel10 = new CatalogModel();
                            catalogModel10.title = "Русская Музыка";
                            catalogModel10.hash = "russian";
                            items.add(catalogModel10);

                            CatalogModel catalogModel11 = new CatalogModel();
                            catalogModel11.title = "Русский Рок";
                            catalogModel11.hash = "russianrock";
                            items.add(catalogModel11);

                            CatalogModel catalogModel12 = new CatalogModel();
                            catalogModel12.title = "Русская Поп-Музыка";
                            catalogModel12.hash = "russianpop";
                            items.add(catalogModel12);

                            CatalogModel catalogModel13 = new CatalogModel();
                            catalogModel13.title = "Hardcore";
                            catalogModel13.hash = "hardcore";
                            items.add(catalogModel13);

                            CatalogModel catalogModel14 = new CatalogModel();
                            catalogModel14.title = "Hip Hop";
                            catalogModel14.hash = "hipHop";
                            items.add(catalogModel14);

                            CatalogModel catalogModel15 = new CatalogModel();
                            catalogModel15.title = "Rap";
                            catalogModel15.hash = "rap";
                            items.add(catalogModel15);
                            break;
                        // Six hash-only entries, in the same order as they are added to the list.
                        case 2:
                            CatalogModel catalogModel16 = new CatalogModel();
                            catalogModel16.title = "Грустное";
                            catalogModel16.hash = "sadness";
                            items.add(catalogModel16);

                            CatalogModel catalogModel17 = new CatalogModel();
                            catalogModel17.title = "Ленивое";
                            catalogModel17.hash = "lazy";
                            items.add(catalogModel17);

                            CatalogModel catalogModel18 = new CatalogModel();
                            catalogModel18.title = "Мечтательное";
                            catalogModel18.hash = "dream";
                            items.add(catalogModel18);

                            CatalogModel catalogModel19 = new CatalogModel();
                            catalogModel19.title = "Дождливое";
                            catalogModel19.hash = "rain";
                            items.add(catalogModel19);

                            CatalogModel catalogModel20 = new CatalogModel();
                            catalogModel20.title = "Замечательное";
                            catalogModel20.hash = "wonderful";
                            items.add(catalogModel20);

                            CatalogModel catalogModel21 = new CatalogModel();
                            catalogModel21.title = "Летнее";
                            catalogModel21.hash = "summer";
                            items.add(catalogModel21);
                            break;
                        // Six hash-only entries. As in the other cases, no ownerId is assigned.
                        case 3:
                            CatalogModel catalogModel22 = new CatalogModel();
                            catalogModel22.title = "Романтика";
                            catalogModel22.hash = "romantic";
                            items.add(catalogModel22);

                            CatalogModel catalogModel23 = new CatalogModel();
                            catalogModel23.title = "Отношения";
                            catalogModel23.hash = "relations";
                            items.add(catalogModel23);

                            CatalogModel catalogModel24 = new CatalogModel();
                            catalogModel24.title = "Чувства";
                            catalogModel24.hash = "feelings";
                            items.add(catalogModel24);

                            CatalogModel catalogModel25 = new CatalogModel();
                            catalogModel25.title = "Любовь";
                            catalogModel25.hash = "Love";
                            items.add(catalogModel25);

                            CatalogModel catalogModel26 = new CatalogModel();
                            catalogModel26.title = "Далеко от тебя";
                            catalogModel26.hash = "faraway";
                            items.add(catalogModel26);

                            CatalogModel catalogModel27 = new CatalogModel();
                            catalogModel27.title = "Секс";
                            catalogModel27.hash = "sexy";
                            items.add(catalogModel27);
                            break;
                        // Six hash-only entries. This is the last handled type, so a type of 5 or
                        // more ends with an empty list.
                        case 4:
                            CatalogModel catalogModel28 = new CatalogModel();
                            catalogModel28.title = "Гулять";
                            catalogModel28.hash = "walking";
                            items.add(catalogModel28);

                            CatalogModel catalogModel29 = new CatalogModel();
                            catalogModel29.title = "Учить";
                            catalogModel29.hash = "edu";
                            items.add(catalogModel29);

                            CatalogModel catalogModel30 = new CatalogModel();
                            catalogModel30.title = "Размышлять";
                            catalogModel30.hash = "mind";
                            items.add(catalogModel30);

                            CatalogModel catalogModel31 = new CatalogModel();
                            catalogModel31.title = "Мечтать";
                            catalogModel31.hash = "wishes";
                            items.add(catalogModel31);

                            CatalogModel catalogModel32 = new CatalogModel();
                            catalogModel32.title = "Путешествовать";
                            catalogModel32.hash = "travel";
                            items.add(catalogModel32);

                            CatalogModel catalogModel33 = new CatalogModel();
                            catalogModel33.title = "Сконцентрироваться";
                            catalogModel33.hash = "concentrate";
                            items.add(catalogModel33);
                            break;
                    }
                }

                // For the handled types, the raw list holds only CatalogModel objects, which is
                // the kind of list getAdapter hands to CatalogAdapter.
                return items;
            }
        };
    }

    @Override
    protected String onPage(Bundle arguments) {
        // A missing "type" key falls back to 0, the top-level catalog.
        type = arguments.getInt("type", 0);
        // The string returned to AppPage is the "title" argument, or "Каталог" when that key is
        // absent.
        return arguments.getString("title", "Каталог");
    }

    @Override
    protected RecyclerView.Adapter getAdapter(ArrayList items) {
        // The list passed in is wrapped without being filtered, so entry order stays the order the
        // cases add them.
        return new CatalogAdapter(items);
    }

    /**
     * Sets no arguments, unlike the two-argument overload, so type keeps its initial 0.
     */
    public static MzkList newInstance() {
        return new MzkList();
    }

    /**
     * Stores exactly the two keys onPage reads. Because they live in the fragment's arguments
     * Bundle, Android keeps them when it recreates the fragment.
     */
    public static MzkList newInstance(String title, int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("title", title);

        MzkList fragment = new MzkList();
        fragment.setArguments(args);
        return fragment;
    }
}

/*
 * Shows a statement in a window with Croatian and English tabs and a single acknowledgement
 * button, and lets another thread block until that button is pressed. The button's listener runs
 * on the event dispatch thread, sets status and counts down a one-shot latch, which releases any
 * thread waiting in waitAndGetSelectionStatus. The wait therefore has to happen on a thread other
 * than the event dispatch thread, or the button press could never be handled. Closing the window
 * ends the whole process instead of releasing the latch.
 */
package hr.fer.fepa.client.infrastructure.ui;

import hr.fer.fepa.client.Version;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ExaminationStatementFrame extends JFrame {

	private JPanel contentPane;
	/**
	 * Only ever changes from false to true. It is written before the latch count-down and read
	 * after await returns, so the latch guarantees the waiting thread sees the written value.
	 */
	private boolean status=false;
	/**
	 * Count of one makes this a one-shot gate: the first button press opens it, later presses
	 * count down at zero and have no effect, and any later wait returns at once.
	 */
	private CountDownLatch latch=new CountDownLatch(1);
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) throws Exception {
		// The frame is built on the main thread and shown through the event queue, which leaves
		// the main thread free to block in the wait below.
		ExaminationStatementFrame frame=new ExaminationStatementFrame();
		SwingUtilities.invokeLater(()->frame.setVisible(true));
		boolean status=frame.waitAndGetSelectionStatus();
		System.out.println("status je "+status);
		// invokeAndWait returns only after the event dispatch thread has hidden the window, so the
		// window is gone before the five-second pause and the exit.
		SwingUtilities.invokeAndWait(()->frame.setVisible(false));
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			// An interrupted sleep only prints the trace, and the exit still runs.
			e.printStackTrace();
		}
		System.exit(0);
	}

	/**
	 * Create the frame.
	 */
	public ExaminationStatementFrame() {
		// Closing the window terminates the JVM, so a caller blocked in waitAndGetSelectionStatus
		// never gets a false result from a close; it simply stops with the process.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Places the window at 100,100 with a size of 900 by 500 pixels. The statement is taller
		// than that, which is why each tab is scrollable.
		setBounds(100, 100, 900, 500);
		// The title is assembled from the build's version and build-date constants.
		setTitle("FEPA Client (version: " + Version.VERSION + " build time: " + Version.BUILD_DATE + ")");
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));
		
		
		// An add with no constraint places the tab pane in the BorderLayout centre, so it takes
		// all space not used by the button panel in the south.
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		contentPane.add(tabbedPane);
		
		JEditorPane edHr = new JEditorPane();
		// Read-only, with the default plain-text content, so the text block below appears exactly
		// as typed. The text block drops its common indentation, and the escaped quotes come out
		// as ordinary quotes.
		edHr.setEditable(false);
		edHr.setFont(new Font("Lucida Grande", Font.PLAIN, 16));
		edHr.setText(
				"""
						U svrhu osiguravanja časnog akademskog djelovanja sukladno važećem \"Kodeksu ponašanja
						studenata Fakulteta elektrotehnike i računarstva Sveučilišta u Zagrebu\" (pročišćeni
						tekst, 663. redovita sjednica Fakultetskog vijeća, 23. prosinac 2016. godine),
						sustav može nasumično, periodički ili uvjetno bilježiti i prikupljati podatke s
						računala (npr. stanje mrežnih sučelja, popis aktivnih procesa, slike ekrana) koji
						se mogu koristiti prilikom utvrđivanja raznih oblika neprihvatljivog ponašanja,
						uključujući:

						- uporaba pomagala na ispitima i ostalim provjerama znanja (knjiga, bilježnica,
						  bilježaka, različitih elektroničkih naprava), osim u slučajevima kada su ona
						  eksplicitno dozvoljena);
						- primanje i pružanje pomoći na ispitima i ostalim provjerama znanja;
						- prezentiranje tuđeg rada kao svojeg;
						- krivo predstavljanje, prisustvovanje provjeri znanja u ime druge osobe;
						- nedozvoljeni pristup resursima računalnog sustava Fakulteta i ostalih subjekata
						  povezanih s Fakultetom putem Interneta;
						- i sva ostala djela koja su u suprotnosti s moralnim normama prihvaćenim u društvu
						  te djela koja su zakonom utvrđena kao kaznena djela.

						Na ovaj sustav primjenjuje se Pravilnik o zaštiti pojedinca u svezi s obradom osobnih
						podataka (679. sjednica, 4. srpnja 2018. godine), a obrada osobnih podataka provodi
						se na temelju Kodeksa ponašanja studenata Fakulteta i članka 3. Pravilnika o stegovnoj
						odgovornosti studenata u svezi s člankom 32. Statuta Sveučilišta u Zagrebu, Fakulteta
						elektrotehnike i računarstva, članka 65. Statuta Sveučilišta u Zagrebu i članaka
						17. i 77. Zakona o visokom obrazovanju i znanstvenoj djelatnosti.

						Uvid u osobne podatke prenesenih s računala pristupnika ispitu imat će asistenti i
						nastavnici, a podaci će nakon završetka ocjenjivanja biti trajno obrisani, osim u
						slučaju utvrđenih gore navedenih nepravilnosti kada će biti korišteni u stegovnom
						postupku protiv studenata pa obrisani nakon što prestane potreba za njihovim
						korištenjem.

						Prijavom na ovaj sustav potvrđujem:

						- psihofizičku spremnost na pisanje provjere
						- da neću primati niti davati bilo koji oblik pomoći prilikom pisanja provjere ili
						  neposredno nakon pisanja provjere (specifično: do kraja dana pisanja provjere)
						- da sam upoznat sa sadržajem gore navedenog teksta.
						""");
		JScrollPane scrollPaneHr = new JScrollPane(edHr);
		tabbedPane.addTab("Hrvatski", null, scrollPaneHr, null);
		// Index 0 is the Croatian tab added just above, which is also the one selected first.
		tabbedPane.setEnabledAt(0, true);
		
		JEditorPane edEn = new JEditorPane();
		edEn.setEditable(false);
		edEn.setText(
				"""
				In order to ensure honorable academic behavior in accordance with the current
				"Code of Conduct for Students of the Faculty of Electrical Engineering and Computing
				at the University of Zagreb" (consolidated text, 663rd regular session of the
				Faculty Council, December 23, 2016), the system may randomly, periodically, or
				conditionally record and collect data from computers (e.g. state of network
				interfaces, list of active processes, screen images) which can be used in
				identifying various forms of unacceptable behavior, including:

				- use of aids during exams and other knowledge assessments (books, notes, various
				  electronic devices), except in cases when they are explicitly allowed;
				- giving and receiving help during exams and other knowledge assessments;
				- presenting someone else's work as one's own;
				- misrepresentation, attending an exam in place of another person;
				- unauthorized access to resources of the Faculty's computer system and other
				  entities associated with the Faculty via the Internet;
				- and all other acts that are contrary to moral norms accepted in society, as well
				  as acts that are defined by law as criminal offenses.

				This system is subject to the Regulations on the Protection of Individuals with
				regard to the Processing of Personal Data (679th session, July 4, 2018), and the
				processing of personal data is carried out on the basis of the Code of Conduct for
				Students of the Faculty and Article 3 of the Regulations on Disciplinary
				Responsibility of Students in relation to Article 32 of the Statute of the
				University of Zagreb, Faculty of Electrical Engineering and Computing, Article 65
				of the Statute of the University of Zagreb and Articles 17 and 77 of the Act on
				Higher Education and Scientific Activity.

				Assistants and teachers will have access to personal data transferred from the
				examinee's computer, and the data will be permanently deleted after grading, except
				in the case of the above-mentioned irregularities when they will be used in
				disciplinary proceedings against students and deleted after the need for their use
				ceases.

				By logging into this system, I confirm:

				- psychological and physical readiness for the exam;
				- that I will not receive or provide any form of help during the exam or immediately
				  after the exam (specifically, until the end of the day of the exam);
				- that I am familiar with the contents of the above text.
				""");
		// Uses the same 16-point plain font as the Croatian tab, so both languages render alike.
		edEn.setFont(new Font("Lucida Grande", Font.PLAIN, 16));
		JScrollPane scrollPaneEn = new JScrollPane(edEn);
		tabbedPane.addTab("English", null, scrollPaneEn, null);
		
		JPanel buttonPanel = new JPanel();
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		
		// This is the window's only control, and its label carries both languages so it needs no
		// tab of its own.
		JButton btnOk = new JButton("Pročitao sam izjavu / I have read the statement");
		buttonPanel.add(btnOk);
		btnOk.addActionListener(e->setStatusOK());
	}

	/**
	 * The order matters: status is set before countDown, so a thread released from await already
	 * sees true.
	 */
	private void setStatusOK() {
		status=true;
		latch.countDown();
	}

	/**
	 * Blocks until the button has been pressed and then returns true. It returns false only when
	 * the waiting thread is interrupted first.
	 */
	public boolean waitAndGetSelectionStatus() {
		try {
			latch.await();
		} catch (InterruptedException e) {
			return false;
		}
		return status;
	}

}

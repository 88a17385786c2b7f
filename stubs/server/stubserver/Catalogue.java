package stubserver;

import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * The stub server's catalogue, kept in code: two publications with their editions and pages (texts, sections,
 * links, videos, one HTML5 page), library events, club cards and members, news with categories, and videoteca.
 * Every answer of StubServer is computed from these lists.
 */
final class Catalogue {

    static final class Pub {
        final int id;
        final String cd, titulo, sobre;
        final List<Ed> eds = new ArrayList<>();
        Pub(int id, String cd, String titulo, String sobre) { this.id = id; this.cd = cd; this.titulo = titulo; this.sobre = sobre; }
    }

    static final class Ed {
        final Pub pub;
        final int id, reads;
        final String ed, titulo, numero, acesso, especial;
        final LocalDate data;
        final List<Pg> pages = new ArrayList<>();
        Ed(Pub pub, int id, String ed, String titulo, String data, String numero, String acesso, String especial, int reads) {
            this.pub = pub; this.id = id; this.ed = ed; this.titulo = titulo; this.data = LocalDate.parse(data);
            this.numero = numero; this.acesso = acesso; this.especial = especial; this.reads = reads;
        }
        Pg page(int number) { return number >= 1 && number <= pages.size() ? pages.get(number - 1) : null; }
    }

    /** A page; anchorTo = number of the page its "anchN" link jumps to (0 = no links), video = has a video. */
    static final class Pg {
        final Ed ed;
        final int id, number, anchorTo;
        final String section, headline, author, body;
        final boolean video, html5;
        Pg(Ed ed, int number, String spec) {
            String[] f = spec.split("\\|");
            this.ed = ed; this.number = number; this.id = ed.id * 10 + number;
            section = f[0]; headline = f[1]; author = f[2]; body = f[3];
            String flags = f.length > 4 ? f[4] : "";
            anchorTo = flags.matches(".*L\\d.*") ? flags.charAt(flags.indexOf('L') + 1) - '0' : 0;
            video = flags.contains("V");
            html5 = flags.contains("Z");
        }
        String text() { return headline + "\n\n" + body; }
    }

    record Event(int id, String cd, String name, String term) {}
    record Card(int id, String cd, String title, String description) {}
    record Member(String cd, String cpf, String name, String validUntil) {}
    record Category(int id, String name) {}
    record News(long id, int category, String title, String summary) {}
    record Video(int id, int category, String title, boolean active) {}

    static final List<Pub> PUBS = new ArrayList<>();

    static {
        Pub r = pub(1, "REVISTA", "Revista Exemplo", "A revista mensal de cidades, ciência, cultura e esportes.");
        ed(r, 101, "REVISTA-2024-03", "Março de 2024", "2024-03-01", "40", "gratis", "N", 120,
            "Capa|Os novos bairros da cidade|Ana Lima|A cidade cresce para o norte com novos bairros e praças. Moradores contam como mudou a rotina no parque da cidade.|L3",
            "Cultura|Biblioteca pública ganha acervo digital|Bruno Costa|A biblioteca pública lança um acervo digital com dez mil livros. O empréstimo pelo celular começa em abril.|V",
            "Cidades|Festival de inverno na serra|Carla Dias|O festival de inverno reúne música, teatro e gastronomia. A programação gratuita vai até julho.",
            "Esportes|Corrida de rua bate recorde|Diego Alves|A corrida de rua teve doze mil inscritos neste ano. O percurso passa pelo parque da cidade e termina no estádio.");
        ed(r, 102, "REVISTA-2025-03", "Março de 2025", "2025-03-01", "52", "assinante", "N", 310,
            "Capa|Água e energia no verão|Ana Lima|O calor recorde aumentou o consumo de água e energia. Especialistas explicam como economizar em casa.",
            "Ciência|Robôs ajudam a catalogar a biblioteca|Eduardo Reis|Pesquisadores usam robôs para catalogar livros raros da biblioteca da universidade. O projeto deve terminar em 2026.",
            "Cultura|Festival de inverno anuncia atrações|Carla Dias|O festival de inverno confirma shows de música popular e orquestras. Os ingressos começam a ser vendidos em maio.",
            "Esportes|Vôlei de praia volta à orla|Diego Alves|O circuito de vôlei de praia volta à orla com quarenta duplas. A entrada é gratuita.");
        ed(r, 103, "REVISTA-2025-12", "Especial Retrospectiva 2025", "2025-12-15", "Especial 1", "assinante", "S", 540,
            "Capa|O ano em retrospectiva|Redação|Os fatos que marcaram o ano na cidade, na ciência e na cultura. Uma edição especial para guardar.",
            "Cultura|Os livros mais emprestados da biblioteca|Bruno Costa|A lista dos livros mais emprestados da biblioteca mostra o interesse por romances históricos. A poesia também cresceu.",
            "Esportes|Futebol feminino conquista o título|Diego Alves|O time de futebol feminino da cidade conquistou o título estadual. A final lotou o estádio.");
        ed(r, 104, "REVISTA-2026-03", "Março de 2026", "2026-03-01", "64", "assinante", "N", 95,
            "Capa|A cidade se prepara para a Copa|Ana Lima|Bares e praças da cidade preparam telões para a Copa do Mundo de 2026. O parque da cidade terá uma arena para os torcedores.|L3",
            "Ciência|Biblioteca digital usa inteligência artificial|Eduardo Reis|A biblioteca digital passa a responder perguntas com inteligência artificial. O serviço é gratuito para estudantes.|V",
            "Cultura|Clube de leitura reúne gerações|Bruno Costa|O clube de leitura da biblioteca do bairro reúne avós e netos uma vez por mês. O próximo encontro discute poesia.",
            "Esportes|Seleção convoca jogadores para a Copa|Diego Alves|A seleção de futebol anunciou a lista de convocados para a Copa do Mundo. Dois jogadores são da cidade.",
            "Cidades|Jogo interativo: descubra o bairro|Carla Dias|Um jogo interativo convida o leitor a descobrir a história de cada bairro. Toque nos pontos do mapa para jogar.|Z");
        Pub s = pub(2, "SEMANAL", "Semanal Exemplo", "Política, economia e mundo: a semana em profundidade.");
        ed(s, 201, "SEMANAL-2024-11-04", "Semana de 4 de novembro de 2024", "2024-11-04", "310", "gratis", "N", 80,
            "Capa|O novo mapa das câmaras municipais|Fernanda Rocha|As eleições municipais renovaram metade das câmaras. Veja quem assume em janeiro.",
            "Política|Prefeitos eleitos prometem ônibus gratuito|Gustavo Melo|Prefeitos eleitos nas eleições municipais prometem ônibus gratuito aos domingos. O custo divide especialistas.",
            "Economia|Juros e inflação no fim do ano|Helena Prado|A inflação desacelera e os juros devem cair no início do ano. O comércio espera boas vendas no Natal.");
        ed(s, 202, "SEMANAL-2025-06-02", "Semana de 2 de junho de 2025", "2025-06-02", "340", "assinante", "N", 150,
            "Capa|O preço dos alimentos|Fernanda Rocha|O preço dos alimentos caiu pelo terceiro mês seguido. A safra recorde ajuda o consumidor.",
            "Economia|Exportações de café batem recorde|Helena Prado|As exportações de café batem recorde no semestre. A maior parte segue para a Europa.",
            "Mundo|Cúpula do clima define metas|Igor Santos|Líderes reunidos na cúpula do clima definem metas para 2030. Uma biblioteca de dados climáticos será aberta ao público.");
        ed(s, 203, "SEMANAL-2026-01-12", "Semana de 12 de janeiro de 2026", "2026-01-12", "370", "assinante", "N", 60,
            "Capa|O que esperar de 2026|Fernanda Rocha|Eleições, Copa do Mundo e economia marcam o ano. Nossos repórteres analisam os cenários.",
            "Política|Campanha eleitoral começa em agosto|Gustavo Melo|A campanha para as eleições gerais começa em agosto. Os partidos já discutem alianças.",
            "Economia|Energia solar chega às pequenas cidades|Helena Prado|A energia solar já abastece mil pequenas cidades. O financiamento ficou mais barato.",
            "Mundo|Copa do Mundo movimenta o turismo|Igor Santos|A Copa do Mundo deve levar milhões de turistas à América do Norte. As agências registram alta procura.");
    }

    /** An event's editions are the pages of its publication whose text has the event's term. */
    static final List<Event> EVENTS = List.of(
        new Event(1, "REVISTA", "Copa do Mundo 2026", "copa"),
        new Event(2, "REVISTA", "Festivais de inverno", "festival"),
        new Event(3, "SEMANAL", "Eleições", "eleições"));

    static final List<Card> CARDS = List.of(
        new Card(1, "REVISTA", "Livraria Central", "20% de desconto em livros e revistas."),
        new Card(2, "REVISTA", "Cine Exemplo", "Ingresso pela metade do preço de segunda a quinta."),
        new Card(3, "REVISTA", "Teatro Municipal", "Dois ingressos pelo preço de um nas estreias."),
        new Card(4, "REVISTA", "Café Livraria do Parque", "Um café grátis na compra de um livro."),
        new Card(5, "SEMANAL", "Academia Bem-Estar", "Matrícula grátis para assinantes."));

    static final List<Member> MEMBERS = List.of(
        new Member("REVISTA", "123.456.789-09", "Maria Souza", "2026-12-31"),
        new Member("REVISTA", "987.654.321-00", "João Pereira", "2025-06-30"),
        new Member("SEMANAL", "111.444.777-35", "Carlos Nunes", "2027-01-31"));

    static final List<Category> CATEGORIES = List.of(new Category(1, "Cidades"), new Category(2, "Economia"),
        new Category(3, "Esportes"), new Category(4, "Cultura"), new Category(5, "Opinião"));

    /** News, newest first: more than a page of them. Category 5 (Opinião) has none; Cidades has more than four. */
    static final List<News> NEWS = List.of(
        new News(12, 4, "Exposição reúne fotos \"históricas\" da cidade", "<p>A exposição reúne <b>200 fotos</b> da cidade entre 1920 e 1980.</p>"),
        new News(11, 3, "Vôlei: seleção feminina vai à final", "<p>A seleção feminina de vôlei venceu a semifinal por 3 a 1.</p>"),
        new News(10, 2, "Startups da cidade recebem investimento", "<p>Dez startups receberão <i>R$ 5 milhões</i> em investimento.</p>"),
        new News(9, 1, "Metrô ganha três estações & novos trens", "<p>As novas estações abrem em junho &amp; os trens chegam em agosto.</p>"),
        new News(8, 4, "Festival de música anuncia programação", "<p>O festival terá <b>40 shows</b> gratuitos no parque.</p>"),
        new News(7, 3, "Maratona terá percurso novo em 2026", "<p>O percurso da maratona passará pela orla e pelo centro.</p>"),
        new News(6, 2, "Preço da gasolina cai pela segunda semana", "<p>O litro ficou <b>2%</b> mais barato nos postos.</p>"),
        new News(5, 1, "Nova ciclovia liga a orla ao parque", "<p>São <b>12 km</b> de ciclovia com iluminação.</p>"),
        new News(4, 4, "Biblioteca municipal amplia horário", "<p>A <b>biblioteca</b> municipal passa a abrir aos domingos, das 9h às 17h.</p>"),
        new News(3, 3, "Time da cidade vence o clássico", "<p>O time venceu por 2 a 0 com gols no segundo tempo.</p>"),
        new News(2, 2, "Feira de empregos oferece 2 mil vagas", "<p>A feira acontece no sábado, com <b>2 mil vagas</b>.</p>"),
        new News(1, 1, "Chuva forte alaga avenidas do centro", "<p>A <strong>chuva</strong> de ontem alagou avenidas do centro. A prefeitura abriu abrigos.</p>"),
        new News(13, 1, "Praça do centro reabre após reforma", "<p>A praça ganhou bancos, árvores e um parquinho.</p>"),
        new News(14, 1, "Feira de artesanato ocupa o cais", "<p>São <b>80 expositores</b> de artesanato local.</p>"));

    static final List<Category> VIDEO_CATEGORIES = List.of(new Category(1, "Entrevistas"), new Category(2, "Bastidores"),
        new Category(3, "Arquivo"));

    static final List<Video> VIDEOS = List.of(
        new Video(1, 1, "Entrevista com a editora", true),
        new Video(2, 1, "Entrevista: o prefeito fala da Copa", true),
        new Video(3, 2, "Bastidores da capa de março", true),
        new Video(4, 3, "Making of da primeira edição", false),
        new Video(5, 1, "Entrevista com o técnico", true),
        new Video(6, 2, "Como nasce uma reportagem", true));

    private static Pub pub(int id, String cd, String titulo, String sobre) {
        Pub p = new Pub(id, cd, titulo, sobre);
        PUBS.add(p);
        return p;
    }

    private static void ed(Pub p, int id, String ed, String titulo, String data, String numero, String acesso,
                           String especial, int reads, String... pages) {
        Ed e = new Ed(p, id, ed, titulo, data, numero, acesso, especial, reads);
        for (String spec : pages) e.pages.add(new Pg(e, e.pages.size() + 1, spec));
        p.eds.add(e);
    }

    static Pub pub(String cd) {
        for (Pub p : PUBS) if (p.cd.equalsIgnoreCase(cd)) return p;
        return null;
    }

    static Ed edition(String ed) {
        for (Pub p : PUBS) for (Ed e : p.eds) if (e.ed.equalsIgnoreCase(ed)) return e;
        return null;
    }

    /** Lower case without accents, character for character (same length as s). */
    static String fold(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) b.append(Character.toLowerCase(Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0)));
        return b.toString();
    }

    /** The folded words of s, in order. */
    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        for (String w : fold(s).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }
}
